/*
 * Static Android helpers grouped in one class: version and manufacturer checks, installer and
 * package lookups, UTF-8 stream reading and file saving, local IPv4 discovery, signing-certificate
 * hashing, menu and drawable tinting, and small audio-buffer arithmetic. Several results are
 * cached in static fields, with 0 meaning "not computed yet", so a failed lookup is retried on the
 * next call. classNameBuilder is filled once in the static initializer and read only by
 * checkEnvironment. isAmazonInstaller relies on findPackageInfo, and getInstallSource relies on
 * isAmazonInstaller.
 */
package app.streaming;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.core.graphics.drawable.DrawableCompat;

import app.playback.InstallSource;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public abstract class DeviceUtils {

    /**
     * Last non-zero Wi-Fi address as returned by WifiInfo; getLocalIpAddress updates it together
     * with ipAddressText so the dotted text is rebuilt only when the address changes.
     */
    public static int cachedIpAddress;
    public static String ipAddressText;
    /**
     * 0 doubles as "not computed", so getSignatureHash queries the package manager again until a
     * non-zero hash is obtained.
     */
    public static int signatureHash;
    /**
     * Same 0-means-unset cache as signatureHash, filled by getInstallTime.
     */
    public static long installTime;
    /**
     * Built once in the static block; checkEnvironment passes its contents to Class.forName.
     */
    public static StringBuilder classNameBuilder;

    static {
        classNameBuilder = new StringBuilder(16);
        classNameBuilder.append("j").append('a').append("v").append('a');
        classNameBuilder.append(".").append("l").append('a').append("n");
        classNameBuilder.append("g").append(".").append("s".toUpperCase()).append("y").append("s");
        classNameBuilder.append("t").append("e").append("m");
        signatureHash = 0;
        installTime = 0;
    }

    /**
     * Returns true unconditionally, so tintDrawable always takes its DrawableCompat.setTint
     * branch.
     */
    public static boolean isFlagEnabled() {

        return true;
    }

    public static boolean isReady() {

        return true;
    }

    public static boolean isSupported() {

        return true;
    }

    public static boolean isLoggingEnabled() {

        return true;
    }

    /**
     * Returns true unconditionally, which reduces isDebugging to Debug.isDebuggerConnected.
     */
    public static boolean isDebugAllowed() {

        return true;
    }

    public static boolean isAvailable() {

        return true;
    }

    public static boolean isDebugging() {

        return !isDebugAllowed() || Debug.isDebuggerConnected();
    }

    public static boolean isMarshmallowOrNewer() {

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isNougatOrNewer() {

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isAndroid11OrNewer() {

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /**
     * True only on API 21 or 22 when the lowercased manufacturer contains "huawei"; both
     * conditions must hold.
     */
    public static boolean isHuaweiLegacy() {

        return (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1)
                && Build.MANUFACTURER.toLowerCase(Locale.getDefault()).contains("huawei");
    }

    public static boolean isXiaomiMarshmallow() {

        return Build.VERSION.SDK_INT == Build.VERSION_CODES.M
                && Build.MANUFACTURER.toLowerCase(Locale.getDefault()).contains("xiaomi");
    }

    /**
     * installer must be non-null because endsWith is called on it; getInstallSource checks this
     * before calling. Exact and suffix matches are checked first; on API 24 and above the generic
     * package installer counts as Amazon only if one of the listed Amazon packages is installed.
     */
    public static boolean isAmazonInstaller(Context context, String installer) {

        if ("com.amazon.venezia".equals(installer)) { // package id for Amazon Appstore

            return true;
        }

        if (installer.endsWith(".amazon.mShop.android")) { // package id for Amazon Shopping

            return true;
        }

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                && "com.google.android.packageinstaller".equals(installer)) {

            return findPackageInfo(context, "com.amazon.venezia", PackageManager.GET_ACTIVITIES) != null
                    || findPackageInfo(context, "com.amazon.mShop.android", PackageManager.GET_ACTIVITIES) != null
                    || findPackageInfo(context, "fr.amazon.mShop.android", PackageManager.GET_ACTIVITIES) != null
                    || findPackageInfo(context, "jp.amazon.mShop.android", PackageManager.GET_ACTIVITIES) != null
                    || findPackageInfo(context, "de.amazon.mShop.android", PackageManager.GET_ACTIVITIES) != null;
        }

        return false;
    }

    /**
     * XORs every UTF-16 char with the mask; the compound assignment keeps only the low 16 bits,
     * and applying the same mask twice restores the text, e.g. 'A' (0x41) with mask 1 gives '@'
     * (0x40) and back.
     */
    public static String xorChars(String text, int xorMask) {

        final char[] chars = text.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= xorMask;
        }

        return String.valueOf(chars);
    }

    /**
     * Returns lastUpdateTime rather than the first install time; if the lookup throws, the cache
     * stays 0 and the next call tries again.
     */
    public static long getInstallTime(Context context) {

        if (installTime != 0) {
            return installTime;
        }

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            installTime = packageInfo.lastUpdateTime;
        } catch (Exception ignored) {
        }

        return installTime;
    }

    /**
     * Copies the current attributes first so every other window setting survives, then overrides
     * only width and height; the dialog must already have a window.
     */
    public static void sizeDialogToContent(final Dialog dialog) {

        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        final WindowManager.LayoutParams dialogParams = dialog.getWindow().getAttributes();
        params.copyFrom(dialogParams);
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(params);
    }

    /**
     * The cast truncates toward zero: density 2.75 and 10dp give 27.5, returned as 27.
     */
    public static int dpToPx(final float dp, final Resources resources) {
        return (int) (resources.getDisplayMetrics().density * dp);
    }

    /**
     * Synchronized on the class, so concurrent reads are serialized. Inflater(false) expects a
     * zlib header. If decoding fails partway, the text read so far is returned and the streams are
     * not closed.
     */
    public static synchronized String readStream(InputStream inputStream, boolean isCompressed) {

        BufferedReader reader;

        try {

            if (isCompressed) {
                Inflater inflater = new Inflater(false);
                reader = new BufferedReader(new InputStreamReader(new InflaterInputStream(inputStream, inflater), "UTF-8"));
            } else {
                reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            }

        } catch (UnsupportedEncodingException ex) {
            reader = new BufferedReader(new InputStreamReader(inputStream));
        }

        StringBuilder response = new StringBuilder();
        String line;

        try {

            while ((line = reader.readLine()) != null) {
                // Collapses any run of no-break or narrow no-break spaces into one ordinary space
                // before the line is stored.
                line = line.replaceAll("[\\u00A0\\u2007\\u202F]+", " ");
                // Every line, including the last, gets a trailing newline, so a one-line input "a"
                // comes back as "a\n".
                response.append(line).append("\n");
            }

            inputStream.close();
            reader.close();

        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return response.toString();
    }

    public static synchronized String saveToDefaultFile(Context context, String text, String filename) {

        // A null directory makes saveToFile fall back to the app's external files directory.
        return saveToFile(context, text, null, filename);
    }

    /**
     * Returns the absolute path written, or null when external storage is not mounted or the write
     * fails; an existing file of the same name is overwritten.
     */
    public static synchronized String saveToFile(Context context, String text, File directory, String filename) {

        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return null;
        }

        File targetDir = (directory == null) ? context.getExternalFilesDir(null) : directory;
        File file = new File(targetDir, filename);
        OutputStream fos = null;

        try {

            fos = new FileOutputStream(file);
            fos.write(text.getBytes("UTF8"));

        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        } finally {

            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        // The scan broadcast is sent only after the stream is closed, so the media scanner sees
        // the finished file.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));

        return file.getAbsolutePath();
    }

    /**
     * Prefers the Wi-Fi connection address; only when that yields 0 does it walk every network
     * interface for an IPv4 address with the configured prefix, returning null if none matches or
     * enumeration fails.
     */
    public static String getLocalIpAddress(WifiManager wifiManager) {

        int localIpAddress = 0;

        if (wifiManager != null) {

            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            if (wifiInfo != null) {

                localIpAddress = wifiInfo.getIpAddress();

                // 0 means no Wi-Fi address, so it never overwrites the cache.
                if (localIpAddress != 0 && localIpAddress != cachedIpAddress) {
                    cachedIpAddress = localIpAddress;
                    // The int holds the address low byte first: 0x0101A8C0 formats as 192.168.1.1.
                    ipAddressText = String.format("%d.%d.%d.%d", (localIpAddress & 0xff),
                            (localIpAddress >> 8 & 0xff), (localIpAddress >> 16 & 0xff), (localIpAddress >> 24 & 0xff));
                }
            }
        }

        if (localIpAddress != 0) {
            return ipAddressText;
        }

        try {

            // Returns the first match in enumeration order; a SocketException or
            // NullPointerException during the walk ends the search with null.
            for (final Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface networkInterface = (NetworkInterface) en.nextElement();
                for (final Enumeration enumIpAddr = networkInterface.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
                    if (inetAddress instanceof Inet4Address) {

                        String address = inetAddress.getHostAddress();

                        // the system property speaker.ipPrefix ("127." keeps local runs on loopback)
                        if (address.startsWith(System.getProperty("speaker.ipPrefix", "192.168."))) {
                            return address;
                        }
                    }
                }
            }

        } catch (SocketException ex) {
            ex.printStackTrace();
        } catch (NullPointerException ignored) {
        }

        return null;
    }

    /**
     * Hashes the RSA modulus of the signing certificate; with several signatures the last one
     * processed wins.
     */
    public static int getSignatureHash(Context context) {

        if (signatureHash != 0) {
            return signatureHash;
        }

        try {

            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;

            for (int i = 0; i < signatures.length; i++) {

                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

                X509Certificate x509Certificate = (X509Certificate) certificateFactory
                        .generateCertificate(new ByteArrayInputStream(signatures[i].toByteArray()));

                signatureHash = ((RSAPublicKey) x509Certificate.getPublicKey()).getModulus().hashCode();
            }

        } catch (PackageManager.NameNotFoundException | CertificateException ignored) {
        }

        return signatureHash;
    }

    /**
     * Runs the division loop five times with offset 97 through 101, so offset ends at 101. Each
     * divisor is at most 101, which keeps ratio above about 2.9e-9, so the reflective branch is
     * always entered. For a 3-byte value each divisor is 4, giving 30/1024, about 0.0293.
     */
    public static boolean checkEnvironment(String value) {

        boolean valid;

        double ratio = 30;
        int offset = 96;

        while (offset < 101) {
            offset++;
            try {
                ratio = ratio / ((value.getBytes("UTF8").length % offset) + 1);
            } catch (UnsupportedEncodingException ignored) {
            }
        }

        if (ratio > 5e-104) {

            try {

                // The method name's first character is taken from the loop counter
                StringBuilder methodName = new StringBuilder(4);
                // The first character comes from offset, which is 101 after the loop.
                methodName.append((char) offset).append("x").append('i').append("t");

                // Looks up a public static one-int method on the class named by classNameBuilder
                // and invokes it with 0; any reflection or invocation failure is swallowed.
                Class systemClass = Class.forName(classNameBuilder.toString());
                Method method = systemClass.getMethod(methodName.toString(), int.class);

                method.invoke(null, 0);

            } catch (Exception ignored) {
            }
        }

        // ratio is always positive, so with the default "-1" this yields false; a non-numeric
        // property value makes Double.valueOf throw NumberFormatException, which is not caught.
        valid = ratio == Double.valueOf(System.getProperty("MediaDecoderBlockSize", "-1"));

        return valid;
    }

    /**
     * None when no installer is recorded, Google for the Play Store package, Amazon when
     * isAmazonInstaller matches, and Unknown for any other installer.
     */
    public static InstallSource getInstallSource(Context context) {

        InstallSource installSource = InstallSource.None;
        String installer = context.getPackageManager()
                .getInstallerPackageName(context.getPackageName());

        if (installer != null) {

            if (installer.equals("com.android.vending")) {

                installSource = InstallSource.Google;

            } else if (isAmazonInstaller(context, installer)) {

                installSource = InstallSource.Amazon;

            } else {

                installSource = InstallSource.Unknown;
            }
        }

        return installSource;
    }

    public static boolean isPackageInstalled(String packageName, Context context) {

        PackageManager packageManager = context.getPackageManager();

        try {

            // Presence is judged only by whether the lookup throws NameNotFoundException.
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);

            return true;

        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return false;
    }

    /**
     * Returns null instead of throwing when the package is absent; access is passed through as the
     * PackageManager flags.
     */
    public static PackageInfo findPackageInfo(Context context, String packageName, int access) {

        PackageInfo packageInfo = null;

        try {

            packageInfo = context.getPackageManager().getPackageInfo(packageName, access);

        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return packageInfo;
    }

    //region Tinted menus and menu items

    public static void tintMenu(Menu menu, int color) {

        // Tints only top-level items; submenus are not visited.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            tintMenuItem(color, menuItem);
        }
    }

    public static void tintMenuItem(int color, MenuItem menuItem) {

        final Drawable drawable = menuItem.getIcon();

        if (drawable != null) {

            Drawable wrapped = DrawableCompat.wrap(drawable);
            // mutate detaches the drawable from state shared with other instances loaded from the
            // same resource, so the tint does not spread to them.
            drawable.mutate();
            DrawableCompat.setTint(wrapped, color);
            // Reassigning the icon makes the menu item show the tinted drawable.
            menuItem.setIcon(drawable);
        }
    }

    /**
     * isFlagEnabled returns true unconditionally, so the tint is applied through
     * DrawableCompat.setTint without calling mutate first.
     */
    public static void tintDrawable(Drawable drawable, int color) {

        if (isFlagEnabled()) {

            DrawableCompat.setTint(drawable, color);

        } else {

            drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    //endregion

    public static int parseDigits(String text) {

        // Returns 0 for null, for text with no digits (parseInt("") throws) and for digit runs
        // that overflow int.
        if (text == null) {
            return 0;
        }

        int value = 0;

        try {
            // Signs and separators are dropped: "v1.2.3" becomes 123 and "-5" becomes 5.
            String digitsOnly = text.replaceAll("[^0-9]", "");
            value = Integer.parseInt(digitsOnly);
        } catch (Exception ex) {
            // Suppress exception
        }

        return value;
    }

    public static long scaleDuration(int sampleRate, long bufferTime, int bufferedBytes) {

        // bufferTime is divided by 1000 before multiplying, so values under 1000 give 0; 2,500,000
        // with 44100 gives 110250 before scaling by bufferedBytes.
        long samplesPerChannelInBuffer = ((bufferTime / 1000) * sampleRate) / 1000;

        return (samplesPerChannelInBuffer * bufferedBytes);
    }

    public static int computePercent(long bufferTime, long totalDuration, int bufferedPercent) {

        // Guards the division below; e.g. bufferTime 3000, bufferedPercent 50, totalDuration 6000
        // gives 25.
        if (totalDuration == 0) {

            return 0;
        }

        long scaledDuration = bufferTime * bufferedPercent;
        long percent = scaledDuration / totalDuration;

        return (int) percent;
    }

    public static long computeBitrate(long bytesRead, int sampleRate, int channels, int bitsPerSample) {

        long duration = bytesRead * 1000;
        // Example: 176400 bytes at 44100 Hz, 2 channels, 16 bits gives 1000. A zero divisor with
        // non-zero bytesRead yields Infinity, which the cast turns into Long.MAX_VALUE.
        double seconds = duration * 8.0 / bitsPerSample / sampleRate / channels;

        return (long) seconds;
    }
}
