/*
 * Common envelope of the HTTP API's replies: a code string ("200" on success), a message and the
 * payload, parsed by fastjson through HttpCallBack.
 */
package com.calvotor.app.model;

public class BaseResponseModel<T> {

    private String code;
    private String msg;
    private T data;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
