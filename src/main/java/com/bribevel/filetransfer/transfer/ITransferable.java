/*
 * Serializable payload that the SEND_DATA path writes whole to a socket.
 */
package com.bribevel.filetransfer.transfer;

import java.io.Serializable;

public interface ITransferable extends Serializable {
    String getRequestType();
    String getData();
    int getRequestCode();
}
