package com.bribevel.filetransfer.transfer;

/**
 * The data object that ACTION_SEND_DATA sends and DataHandler receives.
 */
public class TransferData implements ITransferable {
    private static final long serialVersionUID = 1L;
    private final String requestType;
    private final String data;
    private final int requestCode;

    public TransferData(String requestType, String data, int requestCode) {
        this.requestType = requestType;
        this.data = data;
        this.requestCode = requestCode;
    }

    @Override
    public String getRequestType() {
        return requestType;
    }

    @Override
    public String getData() {
        return data;
    }

    @Override
    public int getRequestCode() {
        return requestCode;
    }
}
