/*
 * Hook for processing responses: it transforms string bodies, turns I/O failures into
 * HttpException and checks files.
 */
package com.aldelin.lib.http.core;

import com.aldelin.lib.http.error.ErrorHandler;
import com.aldelin.lib.http.error.HttpException;

import java.io.File;
import java.io.IOException;

/**
 * 格式化，没有这方面的需求的，建议一定要在Error里面返回一个不要为空的报错信息
 */
public interface HttpBodyFilter extends ErrorHandler {

    /**
     * Returns the body to pass on, or throws HttpException to reject it.
     */
    public String filter(String response) throws HttpException;

    /**
     * 统一调用通道
     *
     * @param e
     * @throws HttpException
     */
    public void handle(IOException e) throws HttpException;

    /**
     * 文件需要验证的话，实现，这个需要验证，但是要操作的话还有方法在里面处理
     *
     * @param file
     * @return
     * @throws HttpException
     */
    public File filter(File file) throws HttpException;
}
