/*
 * Reads a signed file and returns its text only when the signature checks out against the embedded
 * key text. Call setFile or setPath before getVerifiedContents. With no file set, or no such file,
 * it returns null without reading. getVerifiedFile reads the input's parts in a fixed order and
 * builds the key ring from the key text. It feeds each content byte into the check while copying
 * it into a string, then compares at the end. Every exception, runtime ones included, is printed
 * and becomes a null result, so callers cannot tell a failed check from a read error.
 */
package com.zenrivio.sign;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.security.Security;
import java.security.SignatureException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.a.a.b;
import org.bouncycastle.openpgp.a_2;
import org.bouncycastle.openpgp.e;
import org.bouncycastle.openpgp.g;
import org.bouncycastle.openpgp.h;
import org.bouncycastle.openpgp.i;
import org.bouncycastle.openpgp.k;
import org.bouncycastle.openpgp.n;
import org.bouncycastle.openpgp.r;
import org.bouncycastle.openpgp.t;

public class SignatureVerifier {
    /**
     * Key text used by every getVerifiedContents call. It is read through a
     * StringBufferInputStream, which keeps only the low byte of each char, so it has to stay plain
     * ASCII.
     */
    public static final String PUBLIC_KEY = "mQENBFDkeBQBCADsOKoVwyM/So6+cNMss8VSHyMI/IR6OGV7pf0CGuNwp7kWVSfy1SHtxGz0iT3+3+Tz4XTo1JCYfye/EYZBvVe0mT+sz6iMe7Hfa91ZuYV/VSnAPcLO9bEGnbagQ49/XW+zAesTuBUk7ibgDufoM4cOFJaRQf46VRZAZac07TsZmnNeOXFQaFr14fcGzRkkle/gRX+Q/HzDaUhEneAPG0cuPrPjw9kyhc95/EoX8ZRB+2e4CH1voe5zhgH2KlTKDA1YYSgGnFfHmxNUHJOOmk1d4uB7J9LeqU07F0I1tIQffT57Ihd26Kvos5JqD/RLBo50hnqSZqgKQYeLoIlh7CNnABEBAAG0KlNhdXJhYmggR2F1dGFtIDxTYXVyYWJoX0dhdXRhbUBtY2FmZWUuY29tPokBOAQTAQIAIgUCUOR4FAIbAwYLCQgHAwIGFQgCCQoLBBYCAwECHgECF4AACgkQhcD8dxotAUdBsgf/So984LwkKTiEFKkfgSCqi28UE9NKm77ILvkSeEi/BmOzjvB+q8uCmqwx+6yBN7PvnvUXAWZ37BcmGtF3ioovLhvUCR9sci7lkXU3vrJQZbcNRB45ZneeUoXae2NvafcR8FwtOcXZ1Ho0QN5WJWoRUaBOK48Wo26bC+zPixVUv+dr+mPkP7GKBz5A0vMW9qFump/7/AHn5ycYz86jjaLI/qCYqCfCSURjB3/tRHg7EEwBjQifbr8VMvL69buZy3gtkTEvyKC3IxsMDiqrfhzK3wbc4HBXiMtXHVPJdM4ZyqV/wj4eFwSp0q/1cgzq460Tg+s+kis44upMODd0lhAzxLACAAO5AQ0EUOR4FAEIAMVuPNplBq5tIcqFkQ5W6Mu+zUxsTukJ3SXkUUqgboCKye3DXqSLDXzX77zrzNNk2rOhg9pjVSbEBoABRNwVEdDnSyLhl03v5jBh9DuZ2fJ166r4mocQKgICzvl/ZtMTSalckLrLWqhSCFbV1oQElUd4mP5qeEJObu8nfr4W+YCd0+2LqV1r6BVnrLzbbnw0oZ7ABtGKvDZHxHnThX+QF7smZeJlVLyabQkUkjpyyBNXorsho9Av2tjXzLhj1a1TBn9p4P3J6pqiz9ApIzkcOSLD+68wXAgn6k2ysuQYyleiCoEVeoChapCdhJGGMCc8Cx3EexgRhy6r/X+6FQU9NzcAEQEAAYkBHwQYAQIACQUCUOR4FAIbDAAKCRCFwPx3Gi0BR8zRB/9skAJzxFgqPv0L2EKC9GaYx/ZRPDezcb3Y/qh0y7jS0RRhZBzy9HnG9/cDgAdm39VJrdgfHoONy84ObhV54CQdxv/vezjTvUzi32y5CALnbUa4+HetbEkRQJY4tNS4HRTG1NXpgM33dQuyZNSvEuJQnU9pJgo3MbIAgOPKPS0vwMTYeWRE4TcInL5OXQXElUStnrQBlhNpFUD8gSQfjH/nkZ/ksYURtnsynIjuyEAuU4sBp8jqa/F7pDNWA2rFdkBMlVyRr4sb7A4iRkOIvspXUHgSp5jBuj6wOSRHCuwXSZccM4y9D0TJ62akP9UbYyD0v29jUNw5sxx6Rws+acBgsAIAAw==";

    /**
     * This is only the starting capacity of the content buffer; longer files make it grow.
     */
    private static final int EXPECTED_FILE_SIZE = 255;

    private File mFile;

    /**
     * Security.addProvider leaves an already-installed provider in place, so creating many
     * verifiers registers BouncyCastle only once. The "BC" name used during verification relies on
     * this registration.
     */
    public SignatureVerifier() {
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * The relative path resolves against the working directory. The output is "null" when the file
     * is absent or fails verification.
     */
    public static void main(String[] args) {
        SignatureVerifier verifier = new SignatureVerifier();
        String path = "override.txt";
        verifier.setPath(path);
        String content = verifier.getVerifiedContents();
        System.out.println(content);
    }


    public String getVerifiedContents() {
        String content = null;
        if (mFile != null && mFile.exists()) {
            InputStream fis = null;
            try {
                fis = new FileInputStream(mFile);
                content = getVerifiedFile(fis, PUBLIC_KEY);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (SignatureException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (PGPException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                // Closes the stream whether verification returned or threw.
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return content;
    }

    protected String getVerifiedFile(InputStream fileStream) throws IOException, SignatureException, PGPException {
        return getVerifiedFile(fileStream, PUBLIC_KEY);
    }

    /**
     * Returns null when the first part read is null or the final check fails. A cast to an
     * unexpected type throws ClassCastException, which getVerifiedContents turns into a printed
     * stack trace and null.
     */
    protected String getVerifiedFile(InputStream verificationStream, String pubKeyStr) throws IOException, SignatureException, PGPException {
        InputStream pubKeyIs = new StringBufferInputStream(pubKeyStr);
        StringBuilder builder = new StringBuilder(EXPECTED_FILE_SIZE);

        InputStream input = t.a(verificationStream);
        g multi = new g(input);

        // read the compressed data packet
        a_2 p = (a_2) multi.a();

        if (p != null) // it's a signed message
        {
            g sigFact = new g(p.c());

            // get packet to contain signature
            i p1 = (i) sigFact.a();
            h sig = p1.a(0); // get packet for signature and initialise
            e literal = (e) sigFact.a(); // get literal data

            InputStream dIn = literal.a(); // get data part of packet

            // get packet to hold public key used for signature
            n pgpRings = new n(t.a(pubKeyIs));
            k publicKey = pgpRings.a(sig.a());

            // initialise signature object for verification
            sig.a(new b().a("BC"), publicKey);

            // read gives 0 to 255 per byte and -1 at the end. Each byte becomes one char, so
            // multi-byte UTF-8 text comes back as separate chars, for example 'é' as two.
            for (int ch; ((ch = dIn.read()) >= 0); ) {
                // feed the signature and collect the content
                sig.a((byte) ch);
                builder.append((char) ch);
            }

            //Check the signature
            r signature = (r) sigFact.a();
            // The collected text is returned only after every byte has been fed and this check
            // passes. Otherwise the method falls through to null.
            if (sig.a(signature.a(0))) {
                return builder.toString();
            }
        }
        return null;
    }


    /**
     * Returns this so calls chain, as in setPath(path).getVerifiedContents().
     */
    public SignatureVerifier setFile(File file) {
        mFile = file;
        return this;
    }

    public SignatureVerifier setPath(String path) {
        return setFile(new File(path));
    }

}
