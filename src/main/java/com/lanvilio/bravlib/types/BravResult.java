/*
 * Wraps an operation's outcome as an error code plus optional data. isSuccess only compares the
 * code with Success, so data may be null even on success, as successResult builds it. The static
 * factories give three shapes: success without data, an error without data, and success with data.
 */
package com.lanvilio.bravlib.types;

public class BravResult<T> {

    BravErrorCode code;
    T data;

    public BravResult(BravErrorCode code) {
        this.code = code;
    }

    public BravResult(BravErrorCode code, T data) {
        this.code = code;
        this.data = data;
    }

    public boolean isSuccess() {
        return this.code == BravErrorCode.Success;
    }

    public BravErrorCode getCode() {
        return code;
    }

    public void setCode(BravErrorCode code) {
        this.code = code;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public static BravResult<Void> successResult() {
        return new BravResult<>(BravErrorCode.Success);
    }

    public static <D> BravResult<D> errorResult(BravErrorCode code) {
        return new BravResult<>(code);
    }

    public static <D> BravResult<D> successWithResult(D data) {
        return new BravResult<>(BravErrorCode.Success, data);
    }
}
