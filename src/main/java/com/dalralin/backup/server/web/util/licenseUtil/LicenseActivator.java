package com.dalralin.backup.server.web.util.licenseUtil;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.LicenseManager;
import com.dalralin.backup.server.cluster.client.ClusterNodeClient;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.properties.ConfigOptionProperties;
import com.dalralin.backup.server.web.WebRequest;
import com.dalralin.backup.server.web.rpc.client.RpcClientFactory;
import com.dalralin.backup.server.web.screens.ScreenCounter;
import com.dalralin.backup.server.web.util.ServerAbout;
import com.dalralin.util.ByteCodec;
import com.dalralin.util.ServerException;
import com.dalralin.util.UtilException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CryptoKeyUtil;
import com.dalralin.util.key.KeyEncoder;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.key.LicenseKeyHandler;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDFormatException;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.util.Errortable;
import com.dalralin.util.web.util.Parameters;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;
import org.apache.velocity.context.Context;

public class LicenseActivator implements LicenseKeyHandler {
    private static String publicKeyText = charsToString(xorChars(""));


    private PublicKey serverPublicKey;

    private static Logger log = Logger.getLogger(LicenseActivator.class.getName());


    private User user;
    private WebRequest webContext;
    private Errortable errors;
    private Parameters parameters;
    private Context velocityContext;

    private UUID uuid;
    private String customerId;
    private String macAddress;
    private PublicKey clientPublicKey;
    protected long keyVersion;
    protected String serverVersion;
    protected long productCode;

    public static boolean debugFlag = false;

    public LicenseActivator(User user, WebRequest webContext) {
        this.user = user;
        this.webContext = webContext;
        this.errors = webContext.getErrors();
        this.parameters = webContext.getParameters();
        this.velocityContext = webContext.getContext();
    }

    public void activateLicense() throws WebDisplayErrorException {
        boolean __debug = LicenseActivator.debugFlag;

        activation:
        {
            if (this.parameters.getBoolean(strings[11])) {
                try {
                    this.importLicenseFile();
                    break activation;
                } catch (IOException ex) {
                    this.errors.addError(strings[11], strings[18] + messageOf(ex));
                    if (!__debug) {
                        break activation;
                    }
                }
            }

            this.loadUuid();
            this.loadCustomerId();

            ServerAbout reportResp = new ServerAbout();
            this.errors.putAll(reportResp.getErrors());

            this.throwIfErrors();

            byte[] licenseData = null;
            try {
                licenseData = requestActivation(reportResp);

                saveLicenseFile(licenseData);
            } catch (IOException ex) {
                log.error(strings[5] + messageOf(ex), ex);
                this.errors.addError(strings[3], strings[5] + messageOf(ex));
            } catch (ServerException ex) {
                log.error(ex.getMessage(), ex);
                this.errors.addError(strings[3], ex.getMessage());
            }
        }

        this.throwIfErrors();

        ConfigOptionProperties propFile = ConfigOptionProperties.getInstance();
        propFile.removeProperty(strings[21]);
        LicenseManager.getInstance().recheckLicense();

        if (!LicenseManager.getInstance().isLicensed()) {
            this.errors.addError(strings[20], strings[19]);
            if (!__debug) {
                return;
            }
        }

        this.velocityContext.put(strings[0], strings[4]);
    }

    public void activateOnNode(ClusterNode clusterNode) throws WebDisplayErrorException {
        boolean __debug = LicenseActivator.debugFlag;

        ServerAbout clientInfo = null;
        ClusterNodeClient client = null;
        byte[] licenseData = null;

        this.loadUuid();
        this.loadCustomerId();


        try {
            client = clusterNode.getClusterNodeClient();

            clientInfo = client.getServerAbout();

            this.errors.putAll(clientInfo.getErrors());
        } catch (ServerException ex2) {
            this.errors.addError(strings[1], strings[2] + ex2.getMessage());
        }

        this.throwIfErrors();




        try {


            licenseData = requestActivation(clientInfo);
        } catch (ServerException ex1) {
            log.error(ex1.getMessage(), ex1);
            this.errors.addError(strings[3], ex1.getMessage());
        }

        this.throwIfErrors();

        try {
            Hashtable reportErrors = client.writeLicenseKey(licenseData);
            this.errors.putAll(reportErrors);

        } catch (ServerException ex) {
            log.error(strings[5] + messageOf(ex), ex);
            this.errors.addError(strings[3], strings[5] + messageOf(ex));
            this.throwIfErrors();
        }


        if (this.errors.isEmpty()) {
            this.velocityContext.put(strings[0], strings[4]);
        }

        if (__debug) {
            ScreenCounter.counter++;
        }
    }

    public void applyLicenseKey(byte[] licenseKeyData) throws WebDisplayErrorException {
        boolean __debug = LicenseActivator.debugFlag;

        activation:
        {
            if (this.parameters.getBoolean(strings[11])) {
                try {
                    this.importLicenseFile();
                    break activation;
                } catch (IOException ex) {
                    this.errors.addError(strings[11], strings[18] + messageOf(ex));
                    if (!__debug) {
                        break activation;
                    }
                }
            }


            this.throwIfErrors();

            try {
                saveLicenseFile(licenseKeyData);
            } catch (IOException ex) {
                log.error(strings[5] + messageOf(ex), ex);
                this.errors.addError(strings[3], strings[5] + messageOf(ex));
            }
        }


        this.throwIfErrors();

        ConfigOptionProperties propFile = ConfigOptionProperties.getInstance();
        propFile.removeProperty(strings[21]);
        LicenseManager.getInstance().recheckLicense();

        if (!LicenseManager.getInstance().isLicensed()) {
            this.errors.addError(strings[20], strings[19]);
            if (__debug) {
                this.velocityContext.put(strings[0], strings[4]);
            }
        } else {
            this.velocityContext.put(strings[0], strings[4]);
        }

        if (ScreenCounter.counter != 0) {
            __debug = !__debug;
            LicenseActivator.debugFlag = __debug;
        }
    }

    public String buildLicenseRequest() throws WebDisplayErrorException {
        boolean __debug = LicenseActivator.debugFlag;

        this.loadUuid();
        this.loadCustomerId();

        ServerAbout clientInfo = new ServerAbout();
        this.errors.putAll(clientInfo.getErrors());

        this.throwIfErrors();

        this.macAddress = clientInfo.getMacAddress();
        this.clientPublicKey = clientInfo.getPublicKey();
        this.keyVersion = clientInfo.getLicenseKeyStatus().getKeyVersion();
        this.serverVersion = clientInfo.getServerVersion();
        this.productCode = clientInfo.getProductCode();

        try {
            this.loadPublicKey();
            Object keySpec = null;
        } catch (Exception ex) {
            log.error(strings[30], ex);
            return null;
        }

        byte[] data = null;
        try {
            data = this.buildPayload();
            Object secretKey = null;
            Object kgen = null;
            Object symKey = null;
            Object rngAlg = null;
        } catch (Exception ex) {
            log.error(strings[34], ex);
            return null;
        }

        SecretKeySpec sKeySpec;
        byte[] rawKey;

        try {
            KeyGenerator kgen = KeyGenerator.getInstance(strings[29]);
            Key symKey = kgen.generateKey();

            rawKey = symKey.getEncoded();
            sKeySpec = new SecretKeySpec(rawKey, strings[29]);
        } catch (Exception ex) {
            log.error(strings[28], ex);
            return null;
        }

        Cipher asymCipher;
        Cipher symCipher;
        byte[] iv = new byte[8];

        try {
            asymCipher = Cipher.getInstance(strings[35]);
            symCipher = Cipher.getInstance(strings[32]);

            asymCipher.init(Cipher.ENCRYPT_MODE, this.serverPublicKey);

            SecureRandom rngAlg;
            try {
                rngAlg = SecureRandom.getInstance(strings[36]);
            } catch (NoSuchAlgorithmException ex) {
                throw new CryptoException(strings[27], ex);
            }
            rngAlg.nextBytes(iv);
            symCipher.init(Cipher.ENCRYPT_MODE, sKeySpec, new IvParameterSpec(iv));
        } catch (GeneralSecurityException ex) {
            log.error(strings[33], ex);
            return null;
        } catch (CryptoException ex) {
            log.error(strings[33], ex);
            return null;
        }


        byte[] encryptedDataKey;
        byte[] encryptedData;
        try {
            encryptedDataKey = asymCipher.doFinal(rawKey);

            encryptedData = symCipher.doFinal(data);


            byte[] output = new byte[encryptedDataKey.length + iv.length + encryptedData.length];

            int offset = 0;
            for (int i = 0; i < encryptedDataKey.length; i++) {
                output[offset++] = encryptedDataKey[i];
                if (__debug) {
                    break;
                }
            }
            for (int i = 0; i < iv.length; i++) {
                output[offset++] = iv[i];
                if (__debug) {
                    break;
                }
            }
            for (int i = 0; i < encryptedData.length; i++) {
                output[offset++] = encryptedData[i];
                if (__debug) {
                    break;
                }
            }

            return KeyEncoder.encode(output);
        } catch (GeneralSecurityException ex) {
            log.error(strings[31], ex);
            return null;
        }
    }

    private byte[] buildPayload() throws IOException, UtilException, CryptoException, KeyException {


        int len = this.computePayloadLength();

        int offset;

        byte[] data = new byte[len];

        offset = 0;

        byte[] uuidBytes = uuid.getRawBytes();
        offset += ByteCodec.writeShort(data, offset, uuidBytes.length);
        System.arraycopy(uuidBytes, 0, data, offset, uuidBytes.length);
        offset += uuidBytes.length;

        byte[] macAddressBytes = macAddress.getBytes(strings[6]);
        offset += ByteCodec.writeShort(data, offset, macAddressBytes.length);
        System.arraycopy(macAddressBytes, 0, data, offset, macAddressBytes.length);
        offset += macAddressBytes.length;

        byte[] keyBytes = CryptoKeyUtil.encodePublicKey(clientPublicKey).getBytes(strings[6]);
        offset += ByteCodec.writeShort(data, offset, keyBytes.length);
        System.arraycopy(keyBytes, 0, data, offset, keyBytes.length);
        offset += keyBytes.length;

        byte[] customerIdBytes = customerId.getBytes(strings[6]);
        offset += ByteCodec.writeShort(data, offset, customerIdBytes.length);
        System.arraycopy(customerIdBytes, 0, data, offset, customerIdBytes.length);
        offset += customerIdBytes.length;

        offset += ByteCodec.writeLong(data, offset, keyVersion);


        byte[] serverVersionBytes = serverVersion.getBytes(strings[6]);
        offset += ByteCodec.writeShort(data, offset, serverVersionBytes.length);
        System.arraycopy(serverVersionBytes, 0, data, offset, serverVersionBytes.length);
        offset += serverVersionBytes.length;

        offset += ByteCodec.writeLong(data, offset, productCode);


        if (offset != len) {
            throw new KeyException(strings[7] + len + strings[8] + offset + strings[9]);
        }

        return data;
    }

    private int computePayloadLength() throws IOException, CryptoException {
        int len = 0;

        len += 2;
        len += uuid.getRawBytes().length;

        len += 2;
        len += macAddress.getBytes(strings[6]).length;

        len += 2;
        len += CryptoKeyUtil.encodePublicKey(clientPublicKey).getBytes(strings[6]).length;

        len += 2;
        len += customerId.getBytes(strings[6]).length;

        len += 8; // key version: long(8 bytes)


        len += 2;
        len += serverVersion.getBytes(strings[6]).length;


        len += 8; // product code: long(8 bytes)

        return len;
    }

    private void loadPublicKey() throws CryptoException {
        serverPublicKey = CryptoKeyUtil.decodePublicKey(LicenseActivator.publicKeyText);
    }

    protected byte[] requestActivation(ServerAbout clientInfo) throws ServerException {
        return requestActivation(clientInfo, this.uuid, this.customerId);
    }

    public static byte[] requestActivation(ServerAbout clientInfo, UUID uuid, String customerId) throws ServerException {
        return sendActivation(uuid, clientInfo.getMacAddress(), clientInfo.getPublicKey(), customerId, clientInfo.getLicenseKeyStatus().getKeyVersion(), clientInfo.getServerVersion(), clientInfo.getProductCode());
    }

    public static byte[] sendActivation(UUID uuid, String macAddress, PublicKey publicKey, String customerId, long keyVersion, String serverVersion, long productCode) throws ServerException {
        Object secretKey = null;
        Object cipher = null;
        try {
            byte[] licenseData = RpcClientFactory.getInstance().getLicenseClient().activateV2(uuid, macAddress, publicKey, customerId, keyVersion, serverVersion, productCode);

            return licenseData;
        } catch (KeyException ex) {
            throw new ServerException(strings[5] + messageOf(ex), ex);
        } catch (ServerException ex) {
            throw new ServerException(strings[5] + messageOf(ex), ex);
        } catch (CryptoException ex) {
            throw new ServerException(strings[5] + messageOf(ex), ex);
        }
    }


    public static void saveLicenseFile(byte[] licenseKeyData) throws IOException {

        if (licenseKeyData == null) {
            return;
        }

        File dataDir;
        try {
            dataDir = new File(System.getProperty(strings[13]));
        } catch (NullPointerException ex) {
            log.error(strings[12]);
            return;
        }
        File licenseFile = new File(dataDir, strings[15]);

        OutputStream out = null;
        try {
            out = new FileOutputStream(licenseFile);
            out.write(licenseKeyData);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    protected static String messageOf(Throwable t) {
        if ((t == null) || (t.getMessage() == null)) {
            return "";
        }
        return t.getMessage();
    }

    protected void loadUuid() {
        try {
            String rawUuid = this.parameters.getString(strings[22], null);
            if (rawUuid != null) {
                this.uuid = new UUID(rawUuid.trim());
                if (!LicenseActivator.debugFlag) {
                    return;
                }
            }
            this.errors.addError(strings[22], strings[24]);
        } catch (UUIDFormatException ex) {
            this.errors.addError(strings[22], strings[23]);
        }
    }

    protected void loadCustomerId() {
        this.customerId = this.parameters.getString(strings[26], null);
        if (this.customerId == null) {
            this.errors.addError(strings[26], strings[25]);
        }
    }

    public void throwIfErrors() throws WebDisplayErrorException {
        if (this.errors.size() > 0) {
            if (log.isDebugEnabled()) {
                log.debug(strings[17] + errors.toString() + strings[16]);
            }

            throw new WebDisplayErrorException(this.errors.toString());
        }
    }

    public void importLicenseFile() throws IOException, WebDisplayErrorException {
        boolean __debug = LicenseActivator.debugFlag;

        File licenseFile, dataDir;

        String __property = System.getProperty(strings[13]);
        if (__property != null) {
            dataDir = new File(__property);

            File importLicenseFile = new File(dataDir, strings[10]);
            licenseFile = new File(dataDir, strings[15]);

            if ((importLicenseFile.exists()) && (BUServer.allowsLicenseImport())) {
                InputStream in = new FileInputStream(importLicenseFile);
                OutputStream out = new FileOutputStream(licenseFile);

                try {
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                        if (__debug) {
                            break;
                        }
                    }
                } finally {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                }

                if (__debug) {
                    this.errors.addError(strings[11], strings[14]);
                    this.throwIfErrors();
                }
            } else {
                this.errors.addError(strings[11], strings[14]);
                this.throwIfErrors();
            }

            if (!__debug) {
                return;
            }
        }

        this.errors.addError(strings[11], strings[12]);
        this.throwIfErrors();
    }

    private static final String[] strings = new String[37];

    static {

        // i is the next index of the string table to fill
        int i = 0;
        String str = "";
        do
            switch (i - 1) {
                case 0:
                    strings[1] = charsToString(xorChars(str));
                    i = 2;
                    str = "";
                    break;
                case 1:
                    strings[2] = charsToString(xorChars(str));
                    i = 3;
                    str = "";
                    break;
                case 2:
                    strings[3] = charsToString(xorChars(str));
                    i = 4;
                    str = "";
                    break;
                case 3:
                    strings[4] = charsToString(xorChars(str));
                    i = 5;
                    str = "";
                    break;
                case 4:
                    strings[5] = charsToString(xorChars(str));
                    i = 6;
                    str = "";
                    break;
                case 5:
                    strings[6] = charsToString(xorChars(str));
                    i = 7;
                    str = "";
                    break;
                case 6:
                    strings[7] = charsToString(xorChars(str));
                    i = 8;
                    str = "";
                    break;
                case 7:
                    strings[8] = charsToString(xorChars(str));
                    i = 9;
                    str = "";
                    break;
                case 8:
                    strings[9] = charsToString(xorChars(str));
                    i = 10;
                    str = "";
                    break;
                case 9:
                    strings[10] = charsToString(xorChars(str));
                    i = 11;
                    str = "";
                    break;
                case 10:
                    strings[11] = charsToString(xorChars(str));
                    i = 12;
                    str = "";
                    break;
                case 11:
                    strings[12] = charsToString(xorChars(str));
                    i = 13;
                    str = "";
                    break;
                case 12:
                    strings[13] = charsToString(xorChars(str));
                    i = 14;
                    str = "";
                    break;
                case 13:
                    strings[14] = charsToString(xorChars(str));
                    i = 15;
                    str = "";
                    break;
                case 14:
                    strings[15] = charsToString(xorChars(str));
                    i = 16;
                    str = "";
                    break;
                case 15:
                    strings[16] = charsToString(xorChars(str));
                    i = 17;
                    str = "";
                    break;
                case 16:
                    strings[17] = charsToString(xorChars(str));
                    i = 18;
                    str = "";
                    break;
                case 17:
                    strings[18] = charsToString(xorChars(str));
                    i = 19;
                    str = "";
                    break;
                case 18:
                    strings[19] = charsToString(xorChars(str));
                    i = 20;
                    str = "";
                    break;
                case 19:
                    strings[20] = charsToString(xorChars(str));
                    i = 21;
                    str = "";
                    break;
                case 20:
                    strings[21] = charsToString(xorChars(str));
                    i = 22;
                    str = "";
                    break;
                case 21:
                    strings[22] = charsToString(xorChars(str));
                    i = 23;
                    str = "";
                    break;
                case 22:
                    strings[23] = charsToString(xorChars(str));
                    i = 24;
                    str = "";
                    break;
                case 23:
                    strings[24] = charsToString(xorChars(str));
                    i = 25;
                    str = "";
                    break;
                case 24:
                    strings[25] = charsToString(xorChars(str));
                    i = 26;
                    str = "";
                    break;
                case 25:
                    strings[26] = charsToString(xorChars(str));
                    i = 27;
                    str = "";
                    break;
                case 26:
                    strings[27] = charsToString(xorChars(str));
                    i = 28;
                    str = "";
                    break;
                case 27:
                    strings[28] = charsToString(xorChars(str));
                    i = 29;
                    str = "";
                    break;
                case 28:
                    strings[29] = charsToString(xorChars(str));
                    i = 30;
                    str = "";
                    break;
                case 29:
                    strings[30] = charsToString(xorChars(str));
                    i = 31;
                    str = "";
                    break;
                case 30:
                    strings[31] = charsToString(xorChars(str));
                    i = 32;
                    str = "";
                    break;
                case 31:
                    strings[32] = charsToString(xorChars(str));
                    i = 33;
                    str = "";
                    break;
                case 32:
                    strings[33] = charsToString(xorChars(str));
                    i = 34;
                    str = "";
                    break;
                case 33:
                    strings[34] = charsToString(xorChars(str));
                    i = 35;
                    str = "";
                    break;
                case 34:
                    strings[35] = charsToString(xorChars(str));
                    i = 36;
                    str = "";
                    break;
                case 35:
                    strings[36] = charsToString(xorChars(str));
                    i = 37;
                    break;
                default:
                    strings[0] = charsToString(xorChars(str));
                    i = 1;
                    str = "";
            }
        while (strings.length > i);
    }

    private static char[] xorChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= '\r';
        }

        return chars;
    }

    private static String charsToString(char[] chars) {
        for (int i = 0; chars.length > i; i++)
            switch (i % 5) {
                case 0:
                    chars[i] ^= '\u0002';
                    break;
                case 1:
                    chars[i] ^= 72;
                    break;
                case 2:
                    chars[i] ^= 125;
                    break;
                case 3:
                    chars[i] ^= 71;
                    break;
                default:
                    chars[i] ^= '\r';
            }

        return new String(chars).intern();
    }
}
