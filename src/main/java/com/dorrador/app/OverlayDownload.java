/*
 * Downloads a file from an https link on a background thread into the device's Downloads,
 * reporting the outcome through toasts. start refuses non-https links and spawns go, which follows
 * redirects by hand, attaches WebView cookies only while the host matches the starting one, and
 * settles the MIME type and file name from the response, the caller's hints and the URL. pickName,
 * clean and ext derive the display name, and save streams the body with a 100 MB cap.
 */
package com.dorrador.app;

import android.app.Activity;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class OverlayDownload {
    /**
     * Byte cap for one download (100 MiB); save aborts and deletes the partial file once the total
     * passes it.
     */
    private static final long MAX = 100L * 1024 * 1024;

    /**
     * Posts to the UI thread so the download thread can report results.
     */
    static void toast(final Activity activity, final String message) {
        activity.runOnUiThread(new Runnable() {
            public void run() { Toast.makeText(activity, message, Toast.LENGTH_LONG).show(); }
        });
    }

    static void start(final Activity activity, final String url, final String userAgent, final String contentDisposition, final String mimeType) {
        // Checked before any thread or connection exists, so a non-https link is refused at once.
        if (url == null || !url.startsWith("https://")) { toast(activity, "Yeh file ऐप के अंदर डाउनलोड नहीं हो सकती"); return; }
        toast(activity, "Download shuru");
        new Thread(new Runnable() {
            public void run() { go(activity, url, userAgent, contentDisposition, mimeType); }
        }).start();
    }

    private static void go(Activity activity, String link, String agent, String disposition, String type) {
        HttpURLConnection connection = null;
        try {
            String server = new URL(link).getHost();
            String url = link;
            // At most six requests: the first plus five redirects. If the sixth response is still
            // a redirect, the loop ends and the download fails.
            for (int hop = 0; hop < 6; hop++) {
                // Cookies are only sent while the target stays on the original host.
                URL target = new URL(url);
                // Every hop is rechecked, so a redirect to http is refused rather than followed.
                if (!"https".equals(target.getProtocol())) throw new Exception("scheme");
                connection = (HttpURLConnection) target.openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                if (agent != null) connection.setRequestProperty("User-Agent", agent);
                if (target.getHost().equalsIgnoreCase(server)) {
                    String cookie = android.webkit.CookieManager.getInstance().getCookie(url);
                    if (cookie != null) connection.setRequestProperty("Cookie", cookie);
                }
                int code = connection.getResponseCode();
                if (code >= 300 && code < 400) {
                    String location = connection.getHeaderField("Location");
                    // Nulled after disconnecting so the finally block only touches a connection
                    // that is still open.
                    connection.disconnect(); connection = null;
                    if (location == null) throw new Exception("redirect");
                    // Relative Location values resolve against the current URL; for example,
                    // ../b.pdf from a path ending /x/y/a gives /x/b.pdf.
                    url = new URL(target, location).toString();
                    continue;
                }
                if (code != 200) throw new Exception("http " + code);
                // The server's Content-Type overrides the caller's hint and is cut to its bare
                // lowercased form; for example, Text/Plain; charset=utf-8 becomes text/plain.
                String actual = connection.getContentType(); if (actual != null) type = actual;
                if (type != null) type = type.split(";")[0].trim().toLowerCase();
                String serverDisposition = connection.getHeaderField("Content-Disposition");
                String name = pickName(url, serverDisposition != null ? serverDisposition : disposition, type);
                String ext = ext(name);
                // A missing or generic octet-stream type is replaced by a guess from the name's
                // extension. A specific type on a name with no extension instead appends the
                // mapped extension, so report with application/pdf becomes report.pdf.
                if (type == null || type.length() == 0 || type.equals("application/octet-stream")
                        || type.equals("binary/octet-stream")) {
                    String guess = ext.length() > 0 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) : null;
                    type = guess != null ? guess : "application/octet-stream";
                } else if (ext.length() == 0) {
                    String guess = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
                    if (guess != null) name += "." + guess;
                }
                save(activity, connection.getInputStream(), name, type);
                toast(activity, "Download ho gaya (Downloads): " + name);
                return;
            }
            throw new Exception("redirects");
        } catch (Throwable failure) { toast(activity, "Download nahi ho paaya"); }
        finally { if (connection != null) connection.disconnect(); }
    }

    /**
     * Returns the lowercased extension, or empty when there is no dot, the only dot is first or
     * last, or the extension is longer than eight characters. For example, a.TAR gives tar,
     * .bashrc gives nothing, and x.verylongext gives nothing.
     */
    static String ext(String name) {
        int i = name.lastIndexOf('.');
        if (i <= 0 || i >= name.length() - 1 || name.length() - i > 9) return "";
        return name.substring(i + 1).toLowerCase();
    }

    /**
     * Keeps only the last path segment, drops control characters and <>:"|?*, trims, and strips
     * leading dots. Names over 100 characters are cut to 90 plus the extension, and null is
     * returned when nothing is left; for example, ../..\evil?.txt becomes evil.txt.
     */
    static String clean(String name) {
        if (name == null) return null;
        int s = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')); if (s >= 0) name = name.substring(s + 1);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < 32 || c == 127 || "<>:\"|?*".indexOf(c) >= 0) continue;
            b.append(c);
        }
        name = b.toString().trim();
        while (name.startsWith(".")) name = name.substring(1);
        if (name.length() > 100) { String e = ext(name); name = name.substring(0, 90) + (e.length() > 0 ? "." + e : ""); }
        return name.length() == 0 ? null : name;
    }

    /**
     * Tries the UTF-8 filename* parameter, then the plain filename, then the last URL path
     * segment, cleaning each; for example, filename*=UTF-8''na%C3%AFve.pdf gives naïve.pdf.
     */
    static String pickName(String url, String disposition, String type) {
        String name = null;
        try {
            if (disposition != null) {
                java.util.regex.Matcher m = java.util.regex.Pattern.compile(
                    "filename\\*\\s*=\\s*(?:UTF-8|utf-8)''([^;]+)").matcher(disposition);
                // "+" is escaped first so URLDecoder keeps a literal plus instead of turning it
                // into a space.
                // A malformed escape leaves name null, so the plain filename is tried next.
                if (m.find()) try { name = java.net.URLDecoder.decode(m.group(1).trim().replace("+", "%2B"), "UTF-8"); } catch (Throwable ignored) {}
                if (name == null) {
                    m = java.util.regex.Pattern.compile("filename\\s*=\\s*\"?([^\";]+)\"?").matcher(disposition);
                    if (m.find()) name = m.group(1).trim();
                }
            }
        } catch (Throwable ignored) {}
        name = clean(name);
        // The path segment is decoded with the same plus escaping, so a%20b+c.pdf becomes a
        // b+c.pdf.
        if (name == null) { try { String p = new URL(url).getPath(); name = clean(java.net.URLDecoder.decode(p.substring(p.lastIndexOf('/') + 1).replace("+", "%2B"), "UTF-8")); } catch (Throwable ignored) {} }
        return name != null ? name : "download";
    }

    /** dir/name, or beside a file of that name the first free "name (n).ext", so no file is overwritten. */
    static File unused(File dir, String name) {
        // cut is where the dot before the extension sits; a name with no extension uses its full
        // length, so report becomes report (1).
        String e = ext(name); int cut = e.length() > 0 ? name.length() - e.length() - 1 : name.length();
        File file = new File(dir, name);
        for (int n = 1; file.exists(); n++) file = new File(dir, name.substring(0, cut) + " (" + n + ")" + name.substring(cut));
        return file;
    }

    /**
     * On SDK 29 and later the file goes through MediaStore Downloads. Older versions write
     * directly into the public Downloads directory, beside a file of the same name as "name (1).ext".
     * Both streams are closed whatever the outcome, and a failed transfer deletes what it wrote.
     */
    private static void save(Activity activity, InputStream source, String name, String type) throws Exception {
        java.io.OutputStream output; android.net.Uri uri = null; File file = null; boolean done = false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            android.content.ContentResolver resolver = activity.getContentResolver();
            android.content.ContentValues values = new android.content.ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            if (type != null) values.put(MediaStore.MediaColumns.MIME_TYPE, type.split(";")[0]);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            // Throws before any stream is opened, so there is nothing to clean up.
            if (uri == null) throw new Exception("insert");
            output = resolver.openOutputStream(uri);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            dir.mkdirs();
            file = unused(dir, name);
            output = new FileOutputStream(file);
        }
        byte[] buffer = new byte[16 * 1024]; int count; long total = 0;
        try {
            // The cap is checked before each write, so exactly MAX bytes is accepted and any byte
            // past it aborts without being written.
            while ((count = source.read(buffer)) > 0) {
                total += count; if (total > MAX) throw new Exception("size"); output.write(buffer, 0, count);
            }
            done = true;
        } finally {
            output.close(); source.close();
            if (!done && uri != null) activity.getContentResolver().delete(uri, null, null);
            if (!done && file != null) file.delete();
        }
    }

    private OverlayDownload() {}
}
