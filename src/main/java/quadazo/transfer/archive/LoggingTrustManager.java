/*
 * Wraps the platform's default X509 trust manager so that server certificate chains are still
 * checked by it. When that check throws, a message plus each certificate's issuer, validity dates,
 * version, subject and full text are appended to the SSLDownloadTransferHandler's error log, and
 * the same exception is rethrown. Expired and not-yet-valid chains get their own messages, and
 * other CertificateExceptions add the exception message. Accepted issuers come from the default
 * manager, and checkClientTrusted returns without checking.
 */
package quadazo.transfer.archive;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class LoggingTrustManager implements X509TrustManager {
    X509TrustManager sunJSSEX509TrustManager;
    final SSLDownloadTransferHandler handler;

    LoggingTrustManager(SSLDownloadTransferHandler handler) throws Exception {
        this.handler = handler;
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trust store. The first
        // manager returned is cast to X509TrustManager.
        trustManagerFactory.init((KeyStore) null);
        this.sunJSSEX509TrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
    }

    // Appends the details of every certificate in the chain to the handler's error log.
    private void logCertificates(X509Certificate[] certificates) {
        int guard = FileArchiver.loopGuard;
        // All blocks are collected here and appended to the handler's log in one step at the end.
        StringBuffer stringBuffer = new StringBuffer();
        int index = 0;
        boolean checkIndex = guard == 0;
        // With guard 0, each index below the length first gets a numbered heading from the else
        // branch and then its details. For example, two certificates produce blocks 0 and 1 before
        // the single append. A null log becomes "null" through String.valueOf, and an empty array
        // appends an empty string.
        while (true) {
            if (checkIndex) {
                if (index < certificates.length) {
                    checkIndex = false;
                    continue;
                }
                String errorLog = SSLDownloadTransferHandler.getErrorLog(this.handler);
                SSLDownloadTransferHandler.setErrorLog(this.handler,
                        new StringBuffer(String.valueOf(errorLog)).append(stringBuffer.toString()).toString());
                if (guard == 0) {
                    return;
                }
            } else {
                stringBuffer.append(new StringBuffer(decrypt("")).append(index).append(decrypt("")).append("\n").toString());
            }
            // The certificate fields are read in one order but appended as issuer, notAfter,
            // notBefore, version, subject and full text.
            String name = certificates[index].getSubjectDN().getName();
            String issuer = certificates[index].getIssuerDN().getName();
            Date notAfter = certificates[index].getNotAfter();
            Date notBefore = certificates[index].getNotBefore();
            int version = certificates[index].getVersion();
            String text = certificates[index].toString();
            stringBuffer.append(new StringBuffer(decrypt("")).append(issuer).append("\n").toString());
            stringBuffer.append(new StringBuffer(decrypt("")).append(notAfter.toString()).append("\n").toString());
            stringBuffer.append(new StringBuffer(decrypt("")).append(notBefore.toString()).append("\n").toString());
            stringBuffer.append(new StringBuffer(decrypt("")).append(version).append("\n").toString());
            stringBuffer.append(new StringBuffer(decrypt("")).append(name).append("\n").toString());
            stringBuffer.append(new StringBuffer(decrypt("")).append(text).append("\n").toString());
            index++;
            checkIndex = true;
        }
    }

    public X509Certificate[] getAcceptedIssuers() {
        return this.sunJSSEX509TrustManager.getAcceptedIssuers();
    }

    public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
    }

    /**
     * The guard is read once from the shared static FileArchiver.loopGuard.
     */
    public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
        int guard = FileArchiver.loopGuard;
        try {
            this.sunJSSEX509TrustManager.checkServerTrusted(certificates, authType);
        } catch (CertificateExpiredException e) {
            // With guard 0, an enabled handler logs the message and chain and rethrows; otherwise
            // the code below does the same, so either way the chain is logged once before the
            // throw.
            if (SSLDownloadTransferHandler.isEnabled(this.handler)) {
                String errorLog = SSLDownloadTransferHandler.getErrorLog(this.handler);
                SSLDownloadTransferHandler.setErrorLog(this.handler,
                        new StringBuffer(String.valueOf(errorLog)).append(decrypt("")).toString());
                logCertificates(certificates);
                if (guard == 0) {
                    throw e;
                }
            }
            String errorLog = SSLDownloadTransferHandler.getErrorLog(this.handler);
            SSLDownloadTransferHandler.setErrorLog(this.handler,
                    new StringBuffer(String.valueOf(errorLog)).append(decrypt("")).toString());
            logCertificates(certificates);
            throw e;
        } catch (CertificateNotYetValidException e2) {
            if (SSLDownloadTransferHandler.isEnabled(this.handler)) {
                String errorLog = SSLDownloadTransferHandler.getErrorLog(this.handler);
                SSLDownloadTransferHandler.setErrorLog(this.handler,
                        new StringBuffer(String.valueOf(errorLog)).append(decrypt("")).toString());
                logCertificates(certificates);
                if (guard == 0) {
                    throw e2;
                }
            }
            String errorLog = SSLDownloadTransferHandler.getErrorLog(this.handler);
            SSLDownloadTransferHandler.setErrorLog(this.handler,
                    new StringBuffer(String.valueOf(errorLog)).append(decrypt("")).toString());
            logCertificates(certificates);
            throw e2;
        } catch (CertificateException e3) {
            String errorLog = SSLDownloadTransferHandler.getErrorLog(this.handler);
            SSLDownloadTransferHandler.setErrorLog(this.handler,
                    new StringBuffer(String.valueOf(errorLog)).append(decrypt(""))
                    .append(e3.getMessage()).append("\n").toString());
            logCertificates(certificates);
            throw e3;
        }
    }

    private static String decrypt(String str) {
        char[] charArray = str.toCharArray();
        int length = charArray.length;
        for (int i = 0; i < length; i++) {
            int i2 = i;
            // This uses the same five-key XOR scheme with keys 38, 72, 75, 3 and 80, so index 3 is
            // XORed with 3.
            charArray[i2] = (char) (charArray[i2] ^ (i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 80 : 3 : 75 : 72 : 38));
        }
        return new String(charArray);
    }
}
