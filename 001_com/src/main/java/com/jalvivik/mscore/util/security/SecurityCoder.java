/*
 * Registers the BouncyCastle JCE provider once, on class initialization, so its algorithms can be
 * requested through java.security.
 */
package com.jalvivik.mscore.util.security;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 基础加密组件
 */
public abstract class SecurityCoder {

    /** 
	 * BouncyCastle作为安全提供，将其加入提供者列表 
	 */  
	private static Byte ADDFLAG = 0;

    static {
        if(ADDFLAG == 0) {
            Security.addProvider(new BouncyCastleProvider());
            ADDFLAG = 1;
        }
    }
}
