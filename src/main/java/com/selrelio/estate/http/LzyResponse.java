/*
 * Generic envelope for a server reply, holding code, msg and a typed data payload. toString prints
 * each of these on its own indented line.
 */
package com.selrelio.estate.http;

import java.io.Serializable;

/**
 * 服务器返回数据的最外层
 */
public class LzyResponse<T> implements Serializable {
    private static final long serialVersionUID = 5213230387175987834L;

    public int code;        //服务器返回的错误码
    public String msg;      //服务器返回的消息
    public T data;          //服务器返回的数据

    @Override
    public String toString() {
        return "LzyResponse{" +
                "\n\tcode=" + code +
                "\n\tmsg='" + msg + '\'' +
                "\n\tdata=" + data +
                "\n}";
    }
}
