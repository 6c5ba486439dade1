// Stand-in for the Tuya SDK's AuthKeyBean: the auth key (hex) and random (hex) the cloud issued.
package com.tuya.smart.bluetooth.bean;

public class AuthKeyBean {
    public String encryptedAuthKey;
    public String random;

    public AuthKeyBean(String encryptedAuthKey, String random) {
        this.encryptedAuthKey = encryptedAuthKey;
        this.random = random;
    }
}
