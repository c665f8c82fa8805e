/*
 * Static helpers that move text and bytes between files and streams, copy files, and round-trip
 * objects through Java serialization. The methods doing I/O catch their own IOException (and
 * ClassNotFoundException), print the stack trace, and then return null or return normally, so
 * callers see failure only as a null result or a missing or short output. Methods given streams
 * close them through closeIO, except inputStreamToByteArray, which leaves its input open. isFile
 * guards the file-reading paths by throwing IllegalArgumentException before any stream is opened.
 */
package com.aldelin.lib.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * IO流工具
 */

public class IOUtil {

	/**
	 * 默认读取大小
	 */
	private static final int LENGTH_BYTE = 8 * 1024;

	/**
	 * 以字符串形式读取文件
	 * 
	 * @param filePath
	 *            文件路径
	 * @return 返回字符串
	 */
	public static String read(String filePath) {
		// Throws IllegalArgumentException, through isFile, when the path does not exist or names a
		// directory.
		return read(new File(filePath));
	}
	
	
	/**
	 * Validates with isFile, which throws rather than returning null, then passes a new
	 * FileInputStream to read(InputStream), which closes it; null comes back only when opening or
	 * reading fails.
	 */
	public static String read(File file){
		isFile(file);
		try {
			return read(new FileInputStream(file));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Decodes with the platform default charset and joins lines with their terminators dropped, so
	 * "a\nb" comes back as "ab"; the finally block closes the stream on every path, and a null
	 * stream or a read error yields null.
	 */
	public static String read(InputStream inputStream) {
		if (inputStream == null) {
			closeIO(inputStream,null);
			return null;
		}
		BufferedReader bufferedReader = null;
		try {
			bufferedReader = new BufferedReader(new InputStreamReader(
					inputStream));
			StringBuilder stringBuilder = new StringBuilder();
			while (true) {
				String temp = bufferedReader.readLine();
				if (temp == null)
					break;
				stringBuilder.append(temp);
			}
			inputStream.close();
			bufferedReader.close();
			return stringBuilder.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			closeIO(inputStream,bufferedReader);
		}
		return null;
	}

	/**
	 * 将InputStream写入到文件
	 * 
	 * @param inputStream
	 *            输入流
	 * @param file
	 *            目标文件
	 */
	public static void write(InputStream inputStream, File file) {
		FileOutputStream fileOutputStream = null;
		try {
			// Opening the FileOutputStream creates or truncates the target; write(InputStream,
			// OutputStream) then closes both streams, and closeIO absorbs the repeated close in
			// the finally block.
			fileOutputStream = new FileOutputStream(file);
			write(inputStream, fileOutputStream);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}finally{
			closeIO(fileOutputStream);
		}
	}

	/**
	 * 将字符串写入文件
	 * 
	 * @param content
	 *            字符串内容
	 * @param file
	 *            目标文件
	 */
	public static void write(String content, File file) {
		write(content, file, false);
	}

	/**
	 * 将字符串写入文件
	 * 
	 * @param content
	 *            字符串内容
	 * @param file
	 *            目标文件
	 * @param append
	 *            覆盖文件（false）或则增加到到已存在的文件末尾（true）
	 */
	public static void write(String content, File file, boolean append) {
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(file, append);
			// getBytes uses the platform default charset, the same one read(InputStream) decodes
			// with, so text written here reads back unchanged on the same platform.
			fileOutputStream.write(content.getBytes());
			fileOutputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			closeIO(fileOutputStream);
		}
	}

	/**
	 * 将InputStream写入到指定输出流，完成后关闭两个流
	 * 
	 * @param in
	 *            输入流
	 * @param out
	 *            输出流
	 */
	public static void write(InputStream in, OutputStream out) {
		// Copies in chunks of LENGTH_BYTE (8192 bytes), writing only the count each read returns:
		// a 10,000-byte input goes out as 8,192 then 1,808 bytes. Both streams are closed on
		// success and on failure.
		try {
			int length = 0;
			byte[] buffer = new byte[LENGTH_BYTE];
			while ((length = in.read(buffer, 0, buffer.length)) != -1) {
				out.write(buffer, 0, length);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			closeIO(in,out);
		}
	}

	/**
	 * 直接从头部开始按字节拷贝文件
	 * 
	 * @param sourceFile
	 *            文件源 must be a file
	 * @param targetFile
	 *            目标文件
	 */
	public static void copy(File sourceFile, File targetFile) {
		FileInputStream inputStream = null;
		FileOutputStream outputStream = null;
		try {
			// isFile runs inside the try, but its IllegalArgumentException is not an IOException,
			// so it reaches the caller before either file is opened and the target is left
			// untouched.
			isFile(sourceFile);
			inputStream = new FileInputStream(sourceFile);
			outputStream = new FileOutputStream(targetFile);
			int length = 0;
			byte[] buffer = new byte[LENGTH_BYTE];
			while ((length = inputStream.read(buffer, 0, buffer.length)) != -1) {
				outputStream.write(buffer, 0, length);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			closeIO(inputStream,outputStream);
		}
	}

	/**
	 * 通过带缓冲区的字节流来拷贝文件
	 * 
	 * @param sourceFile
	 *            文件源 must be a file
	 * @param targetFile
	 *            目标文件
	 */
	public static void copyBuffer(File sourceFile, File targetFile) {
		BufferedInputStream inputStream = null;
		BufferedOutputStream bufferedOutputStream = null;
		try {
			isFile(sourceFile);
			inputStream = new BufferedInputStream(new FileInputStream(
					sourceFile));
			bufferedOutputStream = new BufferedOutputStream(
					new FileOutputStream(targetFile));
			int length = 0;
			byte[] buffer = new byte[LENGTH_BYTE];
			while ((length = inputStream.read(buffer, 0, buffer.length)) != -1) {
				bufferedOutputStream.write(buffer, 0, length);
				bufferedOutputStream.flush();
			}
			inputStream.close();
			bufferedOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			closeIO(inputStream,bufferedOutputStream);
		}
	}
	/**
	 * 复制一个对象到另外一个文件，并返回从该文件读出的对象
	 */
	public static Object copyObject(Object object,File targetFile){
		// writeObject reports nothing on failure, so a failed write still leads to readObject,
		// which reads whatever the file holds or returns null.
		writeObject(object, targetFile);
		return readObject(targetFile);
	}

	/**
	 * 把object对象写入文件
	 */
	public static void writeObject(Object object, File file) {
		ObjectOutputStream objectOutputStream = null;
		try {
			objectOutputStream = new ObjectOutputStream(new FileOutputStream(
					file));
			// Every object reachable from the argument must be Serializable;
			// NotSerializableException is an IOException, so it is only printed and the file may
			// be left partly written.
			objectOutputStream.writeObject(object);
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			closeIO(objectOutputStream);
		}
	}

	/**
	 * 把Object对象从文件中读取出来
	 * 
	 * @return 读取失败时返回null
	 */
	public static Object readObject(File file) {
		ObjectInputStream objectInputStream = null;
		try {
			// The caller must cast the result to the type that was written; if that class cannot
			// be loaded, the ClassNotFoundException is printed and null is returned.
			objectInputStream = new ObjectInputStream(new FileInputStream(file));
			return objectInputStream.readObject();
		} catch (IOException | ClassNotFoundException e) {
			e.printStackTrace();
			return null;
		} finally{
			closeIO(objectInputStream);
		}
	}

	/**
	 * 通过序列化把一个对象深度克隆
	 * 
	 * @return 克隆失败时返回null
	 */
	public static Object clone(Object object) {
		// Deep-copies by serializing into an in-memory buffer and deserializing from it, so the
		// result is a new object graph; any non-Serializable object in the graph makes the method
		// return null.
		ByteArrayOutputStream byteArrayOutputStream = null;
		ObjectOutputStream outputStream = null;
		ByteArrayInputStream byteArrayInputStream = null;
		Object clone = null;
		try {
			byteArrayOutputStream = new ByteArrayOutputStream();
			outputStream = new ObjectOutputStream(byteArrayOutputStream);
			outputStream.writeObject(object);
			byteArrayInputStream = new ByteArrayInputStream(
					byteArrayOutputStream.toByteArray());
			clone = new ObjectInputStream(byteArrayInputStream).readObject();
		} catch (IOException | ClassNotFoundException e) {
			e.printStackTrace();
			return null;
		} finally{
			closeIO(byteArrayOutputStream,byteArrayInputStream);
		}
		return clone;
	}

	/**
	 * InputStream to byte[]
	 */
	public static byte[] inputStreamToByteArray(InputStream inputStream) {
		// Reads in 1 KB steps until read returns -1 and leaves the stream open for the caller;
		// after a read error it returns the bytes gathered so far rather than null.
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] data = new byte[1024];
		int count = -1;
		try {
			// The > -1 test also accepts a zero-length read, which writes nothing and loops again.
			while ((count = inputStream.read(data)) > -1) {
				outStream.write(data, 0, count);
			}
			outStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return outStream.toByteArray();
	}

	private static void isFile(String filePath) {
		isFile(new File(filePath));
	}

	/**
	 * Signals by throwing IllegalArgumentException rather than returning a boolean: first for a
	 * missing path, then for an existing path that is a directory or other non-regular file.
	 */
	private static void isFile(File file) {
		if (!file.exists())
			throw new IllegalArgumentException("文件" + file + "不存在");
		if (!file.isFile())
			throw new IllegalArgumentException(file + "不是一个文件");

	}

	/**
	 * 关闭IO流，忽略关闭时的异常
	 * 
	 * @param closeables
	 *            要关闭的流，可为null
	 */
	public static void closeIO(Closeable... closeables) {
		// Accepts a null or empty array and null elements, so callers can pass streams that were
		// never opened; an IOException from one close is ignored and the remaining ones are still
		// closed.
		if (null != closeables && closeables.length > 0) {
			for (Closeable closeable : closeables) {
				if (null != closeable) {
					try {
						closeable.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}
}
