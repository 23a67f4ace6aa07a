/*
 * Request body with one field; setQrcode is its only accessor, so the value is write-only here.
 */
package com.dorsaria.miinfm.account.data;

/**
 * Body of app/bindAlbum: the text read from the album card's QR code.
 */
public class BindAlbumRequest {

    private String qrcode;

    public void setQrcode(String qrcode) {
        this.qrcode = qrcode;
    }
}
