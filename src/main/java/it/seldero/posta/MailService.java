/*
 * Gives an Android mail client one class for reading mail over IMAP or POP3 and sending it over
 * SMTP, with results returned as JSON objects. Each account is a JSONObject keyed by "id", and
 * `store()` caches one connected Store per id so calls can reuse it. `open()` turns an account and
 * folder name into an open Folder and retries once on a dropped link. Messages are addressed by
 * folder name plus UID string, and `read()` numbers MIME parts by dotted path, which
 * `saveAttachment` and forwarding in `send` later resolve with `partAt`. POP3 has no server-side
 * flags or folders, so seen, flag, trash and archive live as UID sets in per-account
 * SharedPreferences, and `popList` shows INBOX, ARCHIVE and TRASH as filters over the one server
 * mailbox.
 */
package it.seldero.posta;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;
import com.sun.mail.pop3.POP3Folder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.UIDFolder;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.search.FromStringTerm;
import javax.mail.search.HeaderTerm;
import javax.mail.search.OrTerm;
import javax.mail.search.RecipientStringTerm;
import javax.mail.search.SearchTerm;
import javax.mail.search.SubjectTerm;
import javax.mail.util.ByteArrayDataSource;
import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Accesso alla posta: IMAP o POP3 in arrivo, SMTP in uscita.
 *
 * Con IMAP i flag stanno sul server. Con POP3 il server non sa nulla:
 * letto, stella, cestino e archivio li tengo qui, nelle SharedPreferences.
 */
class MailService {

    /**
     * Page size for listing. Page 0 holds the newest 40 messages and page n ends 40*n messages
     * before the last one.
     */
    private static final int PAGE = 40;

    /**
     * Used for the per-account SharedPreferences files and for the ContentResolver in
     * `saveAttachment`, `send` and `fileInfo`.
     */
    private final Context ctx;
    /**
     * Read only in `send`, to look up the account of a forwarded message when it differs from the
     * sending account.
     */
    private final Vault vault;

    /** Un solo Store (connessione) per account, riusato tra una chiamata e l'altra. */
    private final Map<String, Store> stores = new HashMap<>();

    static {
        // Parsing permissivo: header malformati non devono far perdere
        // mittente, oggetto e corpo.
        System.setProperty("mail.mime.decodetext.strict", "false");
        System.setProperty("mail.mime.address.strict", "false");
        // With decodefilename, `getFileName` returns RFC 2047 encoded names already decoded. With
        // decodeparameters, RFC 2231 parameters are decoded too. encodefilename makes
        // `setFileName` encode non-ASCII attachment names when sending.
        System.setProperty("mail.mime.decodefilename", "true");
        System.setProperty("mail.mime.decodeparameters", "true");
        System.setProperty("mail.mime.encodefilename", "true");
    }

    /**
     * Opens no connection here; stores are opened lazily by the first call that needs one.
     */
    MailService(Context ctx, Vault vault) {
        this.ctx = ctx;
        this.vault = vault;
    }

    // ================================================== sessione e store ===

    private static boolean isPop(JSONObject acc) {
        // Only the exact value "pop3" selects POP3. A missing or any other protocol value is
        // treated as IMAP.
        return "pop3".equals(acc.optString("protocol"));
    }

    /** Il protocollo di arrivo: imap, imaps, pop3, pop3s. */
    private static String inProto(JSONObject acc) {
        // Only inSecurity "ssl" adds the "s" suffix. For example, POP3 with ssl gives "pop3s", and
        // IMAP with starttls stays "imap", with STARTTLS then switched on by `props`.
        boolean ssl = "ssl".equals(acc.optString("inSecurity"));
        return (isPop(acc) ? "pop3" : "imap") + (ssl ? "s" : "");
    }

    /**
     * All keys are built as "mail.<proto>.<name>", so proto "imaps" gives "mail.imaps.timeout".
     * Timeouts are in milliseconds: 15 s to connect and 30 s per read.
     */
    private static Properties props(String proto, String security) {
        Properties p = new Properties();
        String pre = "mail." + proto + ".";
        p.put(pre + "connectiontimeout", "15000");
        p.put(pre + "timeout", "30000");
        // STARTTLS obbligatorio: senza, la password potrebbe passare in chiaro.
        if ("starttls".equals(security)) {
            p.put(pre + "starttls.enable", "true");
            p.put(pre + "starttls.required", "true");
        }
        // Host-name checking of the certificate is on for implicit-TLS protocols (imaps, pop3s,
        // smtps, all ending in "s") and for STARTTLS, and off for plain connections.
        if (proto.endsWith("s") || "starttls".equals(security)) {
            p.put(pre + "ssl.checkserveridentity", "true");
        }
        // For IMAP, partialfetch false makes body parts come down whole instead of in fetchsize
        // pieces.
        if (proto.startsWith("imap")) {
            p.put(pre + "fetchsize", "262144");
            p.put(pre + "partialfetch", "false");
        }
        // Also matches "smtps". With auth on, `connect` in `transport` logs in with the given user
        // and password.
        if (proto.startsWith("smtp")) {
            p.put(pre + "auth", "true");
        }
        return p;
    }

    /**
     * `optString` returns "" for a missing key, so a missing or empty "user" falls back to the
     * account e-mail.
     */
    private static String user(JSONObject acc) {
        String u = acc.optString("user");
        return u.isEmpty() ? acc.optString("email") : u;
    }

    /**
     * A fresh Session is built on every call. A missing inPort gives -1, which lets the provider
     * use the protocol's default port. The caller owns the returned store and must close it; only
     * `store()` keeps one cached.
     */
    private Store openStore(JSONObject acc) throws Exception {
        // I provider JavaMail vanno cercati col classloader dell'app.
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
        String proto = inProto(acc);
        Session session = Session.getInstance(props(proto, acc.optString("inSecurity")));
        Store store = session.getStore(proto);
        store.connect(acc.getString("inHost"), acc.optInt("inPort", -1),
                user(acc), acc.optString("pass"));
        return store;
    }

    /** Store a parte per l'attesa lunga (IDLE), col timeout di lettura esteso. */
    Store openIdle(JSONObject acc) throws Exception {
        // Connects like `openStore` but is never put in `stores`, so the caller must close it.
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
        String proto = inProto(acc);
        Properties p = props(proto, acc.optString("inSecurity"));
        // Read timeout of 780000 ms, i.e. 13 minutes, so a long wait on the connection is not cut
        // by the usual 30 s read timeout.
        p.put("mail." + proto + ".timeout", "780000");
        Session session = Session.getInstance(p);
        Store store = session.getStore(proto);
        store.connect(acc.getString("inHost"), acc.optInt("inPort", -1),
                user(acc), acc.optString("pass"));
        return store;
    }

    /** Lo Store dell'account, riusato; se e' caduto lo rifaccio. */
    private Store store(JSONObject acc) throws Exception {
        // Synchronizing on the map keeps two threads from opening two connections for the same
        // account id. If `openStore` throws, the old closed entry stays in the map, and the next
        // call sees it disconnected and tries again.
        String key = acc.getString("id");
        synchronized (stores) {
            Store s = stores.get(key);
            if (s != null && s.isConnected()) {
                return s;
            }
            if (s != null) {
                try {
                    s.close();
                } catch (Exception ignored) {
                }
            }
            s = openStore(acc);
            stores.put(key, s);
            return s;
        }
    }

    /** Chiude e dimentica lo store dell'account: alla prossima operazione si riconnette. */
    void forget(String accountId) {
        // Removing the entry before closing means the next `store()` call opens a new connection.
        // Errors on close are ignored. `open()` and `folders()` call this after a failure.
        synchronized (stores) {
            Store s = stores.remove(accountId);
            if (s != null) {
                try {
                    s.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /** Chiude tutte le connessioni aperte. */
    void closeAll() {
        // The map is cleared so every later call reconnects.
        synchronized (stores) {
            for (Store s : stores.values()) {
                try {
                    s.close();
                } catch (Exception ignored) {
                }
            }
            stores.clear();
        }
    }

    /**
     * Apre una cartella. Se la connessione era caduta riprova una volta sola
     * con uno store nuovo.
     */
    private Folder open(JSONObject acc, String folderName, int mode) throws Exception {
        // At most two attempts. A failure on the first attempt forgets the cached store and loops
        // once more; a failure on the second, or a login failure on either, is rethrown. With POP3
        // the name is ignored and INBOX is always opened, because TRASH and ARCHIVE exist only as
        // local filters. Exceptions that are not MessagingException, such as a missing "id",
        // propagate at once. The caller must release the folder with `close()`.
        for (int tentativo = 0; ; tentativo++) {
            try {
                Store s = store(acc);
                Folder f = s.getFolder(isPop(acc) ? "INBOX" : folderName);
                f.open(mode);
                return f;
            } catch (MessagingException e) {
                if (tentativo > 0 || e instanceof AuthenticationFailedException) {
                    throw e; // le credenziali sbagliate non si ritentano
                }
                forget(acc.getString("id")); // riprovo con uno store nuovo
            }
        }
    }

    /**
     * With expunge true, closing removes messages flagged DELETED. A null or already closed folder
     * is a no-op, and errors are swallowed so `finally` blocks do not hide the exception already
     * thrown.
     */
    private static void close(Folder f, boolean expunge) {
        try {
            if (f != null && f.isOpen()) {
                f.close(expunge);
            }
        } catch (Exception ignored) {
        }
    }

    /** Prova davvero la connessione in arrivo e quella in uscita. */
    void test(JSONObject acc) throws Exception {
        // ARRIVO
        Store s = null;
        // Uses a throwaway store instead of the cached one, so the test leaves `stores` untouched.
        // If the incoming side fails, the outgoing side is not tried and only the first error is
        // reported.
        try {
            s = openStore(acc);
        } catch (Exception e) {
            throw new Exception("Posta in arrivo: " + friendly(e));
        } finally {
            try {
                if (s != null) s.close();
            } catch (Exception ignored) {
            }
        }
        // USCITA
        Transport tr = null;
        try {
            tr = transport(acc);
        } catch (Exception e) {
            throw new Exception("Posta in uscita: " + friendly(e));
        } finally {
            try {
                if (tr != null) tr.close();
            } catch (Exception ignored) {
            }
        }
    }

    // ================================================== le cartelle ========

    /** Le cartelle esistenti, col ruolo gia' riconosciuto. */
    JSONArray folders(JSONObject acc) throws Exception {
        // POP3 gets three fixed entries whose full names are the virtual names `popList` and
        // `move` understand. unread -1 means the count is unknown.
        JSONArray out = new JSONArray();
        if (isPop(acc)) {
            out.put(new JSONObject().put("full", "INBOX").put("name", "In arrivo")
                    .put("role", "inbox").put("unread", -1));
            out.put(new JSONObject().put("full", "ARCHIVE").put("name", "Archivio")
                    .put("role", "archive").put("unread", -1));
            out.put(new JSONObject().put("full", "TRASH").put("name", "Cestino")
                    .put("role", "trash").put("unread", -1));
            return out;
        }
        // Se lo store in cache non risponde, lo butto e riprovo una volta.
        Folder[] list;
        // list("*") returns every folder at every depth. After one failure the cached store is
        // dropped and the listing repeated once; a second failure propagates.
        try {
            list = store(acc).getDefaultFolder().list("*");
        } catch (MessagingException e) {
            forget(acc.getString("id"));
            list = store(acc).getDefaultFolder().list("*");
        }
        List<JSONObject> found = new ArrayList<>();
        for (Folder f : list) {
            // Skips folders that can only hold subfolders.
            if ((f.getType() & Folder.HOLDS_MESSAGES) == 0) {
                continue;
            }
            String role = role(f);
            if ("noselect".equals(role)) {
                continue; // contenitori non selezionabili
            }
            JSONObject o = new JSONObject();
            o.put("full", f.getFullName());
            o.put("name", roleName(role, f.getName()));
            o.put("role", role);
            // -1 when the server cannot give an unread count for this folder.
            int unread = -1;
            try {
                unread = f.getUnreadMessageCount();
            } catch (Exception ignored) {
            }
            o.put("unread", unread);
            found.add(o);
        }
        // Le cartelle di sistema in cima, in quest'ordine; in fondo quelle
        // dell'utente, in ordine alfabetico.
        final List<String> order = Arrays.asList("inbox", "drafts", "sent",
                "archive", "flagged", "all", "junk", "trash", "");
        // Sorts by the position of the role in `order`. `role()` returns only those roles, "" or
        // "noselect", and "noselect" is filtered out above, so every index is at least 0. For
        // example, inbox (0) sorts before trash (7), and two user folders both at index 8 sort by
        // name ignoring case.
        Collections.sort(found, (a, b) -> {
            int ia = order.indexOf(a.optString("role"));
            int ib = order.indexOf(b.optString("role"));
            if (ia != ib) {
                return ia - ib;
            }
            return a.optString("name").compareToIgnoreCase(b.optString("name"));
        });
        for (JSONObject o : found) {
            out.put(o);
        }
        return out;
    }

    /** IMAP dice il ruolo dagli attributi; altrimenti lo indovino dal nome. */
    private static String role(Folder f) {
        // INBOX is recognized by full name in any case. For IMAP folders the attributes are
        // checked in the order the server gives them, and the first special-use attribute found
        // decides. Any error reading them falls back to the name rules below.
        if ("INBOX".equalsIgnoreCase(f.getFullName())) {
            return "inbox";
        }
        try {
            if (f instanceof IMAPFolder) {
                for (String a : ((IMAPFolder) f).getAttributes()) {
                    String attr = a.toLowerCase(Locale.ROOT);
                    if (attr.equals("\\noselect") || attr.equals("\\nonexistent")) {
                        return "noselect";
                    }
                    if (attr.equals("\\sent")) return "sent";
                    if (attr.equals("\\trash")) return "trash";
                    if (attr.equals("\\drafts")) return "drafts";
                    if (attr.equals("\\junk")) return "junk";
                    if (attr.equals("\\archive")) return "archive";
                    if (attr.equals("\\all")) return "all";
                    if (attr.equals("\\flagged")) return "flagged";
                }
            }
        } catch (Exception ignored) {
        }
        // `matches` must cover the whole lowercased leaf name. "Sent Items" matches sent and
        // "Posta inviata" matches too, but "Sent Folder" matches nothing and gives "".
        String n = f.getName().toLowerCase(Locale.ROOT);
        if (n.matches("sent( items| messages| mail)?|inviat[ie]|posta inviata|elementi inviati")) return "sent";
        if (n.matches("trash|deleted( items| messages)?|cestino|posta eliminata|elementi eliminati")) return "trash";
        if (n.matches("drafts?|bozze")) return "drafts";
        if (n.matches("junk|spam|junk e-?mail|posta indesiderata")) return "junk";
        if (n.matches("archive|archivio")) return "archive";
        return "";
    }

    /**
     * Display names for known roles. An empty or unknown role keeps the server's leaf name.
     */
    private static String roleName(String role, String fallback) {
        switch (role) {
            case "inbox":
                return "In arrivo";
            case "sent":
                return "Inviati";
            case "drafts":
                return "Bozze";
            case "trash":
                return "Cestino";
            case "archive":
                return "Archivio";
            case "junk":
                return "Spam";
            case "all":
                return "Tutti i messaggi";
            case "flagged":
                return "Speciali";
            default:
                return fallback;
        }
    }

    /** Cerco la cartella col ruolo dato. */
    private Folder findRole(JSONObject acc, String role) {
        // Lists all folders on every call and returns the first match in server order, not opened.
        // It returns null when nothing matches or on any error, including a lost connection.
        try {
            for (Folder f : store(acc).getDefaultFolder().list("*")) {
                if (role.equals(role(f))) {
                    return f;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    // =============================================== POP3: i dati miei =====

    private SharedPreferences pop(JSONObject acc) {
        // One preferences file per account, named "pop_" plus the id. Its keys "seen", "flag",
        // "trash" and "archive" hold sets of POP3 UID strings.
        return ctx.getSharedPreferences("pop_" + acc.optString("id"), Context.MODE_PRIVATE);
    }

    /**
     * IMAP gives the numeric UID as a decimal string and POP3 gives its UIDL string. Any other
     * folder falls back to the message number. POP3 callers fetch UIDs first, so `getUID` needs no
     * extra round trip.
     */
    private static String uid(Folder f, Message m) throws MessagingException {
        if (f instanceof UIDFolder) {
            return String.valueOf(((UIDFolder) f).getUID(m));
        }
        if (f instanceof POP3Folder) {
            return ((POP3Folder) f).getUID(m);
        }
        return String.valueOf(m.getMessageNumber());
    }

    /**
     * Builds the row used in lists and notifications. Each header is read in its own try, so a
     * malformed header only blanks that one field. The seen and flagged sets are read only for
     * POP3; for IMAP the flags come from the message. The date is the sent date, else the received
     * date, else 0. att is true only for a top-level multipart/mixed, so multipart/related or
     * alternative count as having no attachments.
     */
    private JSONObject summary(JSONObject acc, Folder f, Message m,
                               Set<String> seen, Set<String> flagged) throws Exception {
        JSONObject o = new JSONObject();
        String uid = uid(f, m);
        o.put("uid", uid);
        o.put("acct", acc.optString("id"));
        o.put("folder", f.getFullName());
        Address[] from = null;
        try {
            from = m.getFrom();
        } catch (Exception ignored) {
        }
        o.put("from", from != null && from.length > 0 ? display(from[0]) : "(sconosciuto)");
        o.put("fromEmail", from != null && from.length > 0 ? email(from[0]) : "");
        Address[] to = null;
        try {
            to = m.getRecipients(Message.RecipientType.TO);
        } catch (Exception ignored) {
        }
        o.put("to", to != null && to.length > 0 ? display(to[0]) : "");
        String subject = null;
        try {
            subject = m.getSubject();
        } catch (Exception ignored) {
        }
        o.put("subject", subject == null || subject.trim().isEmpty() ? "(senza oggetto)" : subject);
        Date sent = null;
        try {
            sent = m.getSentDate();
        } catch (Exception ignored) {
        }
        if (sent == null) {
            try {
                sent = m.getReceivedDate();
            } catch (Exception ignored) {
            }
        }
        o.put("date", sent == null ? 0L : sent.getTime());
        if (isPop(acc)) {
            o.put("seen", seen.contains(uid));
            o.put("flagged", flagged.contains(uid));
            o.put("answered", false);
        } else {
            o.put("seen", m.isSet(Flags.Flag.SEEN));
            o.put("flagged", m.isSet(Flags.Flag.FLAGGED));
            o.put("answered", m.isSet(Flags.Flag.ANSWERED));
        }
        boolean att = false;
        try {
            String ct = m.getContentType();
            att = ct != null && ct.toLowerCase(Locale.ROOT).startsWith("multipart/mixed");
        } catch (Exception ignored) {
        }
        o.put("att", att);
        return o;
    }

    private JSONObject popList(JSONObject acc, String folderName, int page, String query) throws Exception {
        boolean inTrash = "TRASH".equals(folderName);
        boolean inArchive = "ARCHIVE".equals(folderName);
        // Sets returned by SharedPreferences must not be modified, which is why every change below
        // works on a copy.
        Set<String> trash = pop(acc).getStringSet("trash", new HashSet<>());
        Set<String> archived = pop(acc).getStringSet("archive", new HashSet<>());
        Folder f = open(acc, "INBOX", Folder.READ_ONLY);
        try {
            Message[] all = f.getMessages();
            FetchProfile fp = new FetchProfile();
            fp.add(UIDFolder.FetchProfileItem.UID);
            f.fetch(all, fp);
            List<Message> mine = new ArrayList<>();
            Set<String> onServer = new HashSet<>();
            for (Message m : all) {
                String u = ((POP3Folder) f).getUID(m);
                onServer.add(u);
                // A UID in both sets counts as trash, since arc requires it not to be in trash. So
                // the inbox shows messages in neither set, the archive shows archived ones not in
                // trash, and the trash shows every trashed UID.
                boolean arc = !trash.contains(u) && archived.contains(u);
                boolean keep = inTrash ? trash.contains(u)
                        : (inArchive ? arc : (!trash.contains(u) && !arc));
                if (keep) {
                    mine.add(m);
                }
            }
            // Dimentico gli UID che non sono piu' sul server.
            if (!onServer.containsAll(trash)) {
                Set<String> keepSet = new HashSet<>(trash);
                keepSet.retainAll(onServer);
                pop(acc).edit().putStringSet("trash", keepSet).apply();
            }
            if (!onServer.containsAll(archived)) {
                Set<String> keepSet = new HashSet<>(archived);
                keepSet.retainAll(onServer);
                pop(acc).edit().putStringSet("archive", keepSet).apply();
            }

            String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
            boolean searching = !q.isEmpty();
            int total = mine.size();
            // Pages from the end of the server's list. With total 100: page 0 gives end 100 and
            // start 60, page 1 gives end 60 and start 20, page 2 gives end 20, start 0 and more
            // false, and page 3 gives end -20, so the result is empty. A search scans the whole
            // filtered list without paging.
            int end = searching ? total : total - page * PAGE;
            if (end < 1) {
                return new JSONObject().put("total", total).put("more", false).put("items", new JSONArray());
            }
            int start = searching ? 0 : Math.max(0, end - PAGE);
            // subList excludes end, so `mine` indices start..end-1 are taken, unlike the 1-based
            // inclusive range of the IMAP branch in `list`.
            Message[] slice = mine.subList(start, end).toArray(new Message[0]);
            FetchProfile fp2 = new FetchProfile();
            fp2.add(FetchProfile.Item.ENVELOPE);
            fp2.add(FetchProfile.Item.CONTENT_INFO);
            // Envelope data is fetched only for the page, not for every message on the server.
            f.fetch(slice, fp2);
            Set<String> seen = pop(acc).getStringSet("seen", new HashSet<>());
            Set<String> flagged = pop(acc).getStringSet("flag", new HashSet<>());
            JSONArray items = new JSONArray();
            // Walks backwards so the newest message comes first in items.
            for (int i = slice.length - 1; i >= 0; i--) {
                JSONObject o = summary(acc, f, slice[i], seen, flagged);
                // `summary` recorded the server folder INBOX; the virtual folder name is put back
                // so later move, flag and delete calls know where the row was shown.
                o.put("folder", inTrash ? "TRASH" : (inArchive ? "ARCHIVE" : "INBOX"));
                // POP3 search is a local substring match on sender name, sender address and
                // subject. total still counts the whole filtered folder, not the hits.
                if (searching) {
                    String hay = (o.optString("from") + " " + o.optString("fromEmail") + " "
                            + o.optString("subject")).toLowerCase(Locale.ROOT);
                    if (!hay.contains(q)) {
                        continue;
                    }
                }
                items.put(o);
            }
            return new JSONObject().put("total", total).put("more", !searching && start > 0).put("items", items);
        } finally {
            close(f, false);
        }
    }

    /**
     * I messaggi nuovi, per le notifiche. Con IMAP ricordo l'ultimo UID visto,
     * con POP3 gli UID presenti al giro prima. Ritorno i messaggi gia' ridotti
     * a riassunti.
     */
    List<JSONObject> newMail(JSONObject acc, SharedPreferences np) throws Exception {
        // np belongs to the caller. It keeps "k_<id>", the POP3 UIDs seen at the last check, and
        // "u_<id>", the highest IMAP UID recorded. On the first run only the baseline is stored
        // and the list comes back empty.
        String id = acc.getString("id");
        List<JSONObject> out = new ArrayList<>();
        Folder f = open(acc, "INBOX", Folder.READ_ONLY);
        try {
            List<Message> nuovi = new ArrayList<>();
            // For POP3 the locally read set both filters out read mail and fills "seen" in the
            // summaries.
            Set<String> seen = isPop(acc) ? pop(acc).getStringSet("seen", new HashSet<>()) : new HashSet<>();
            if (isPop(acc)) {
                Message[] all = f.getMessages();
                FetchProfile fp = new FetchProfile();
                fp.add(UIDFolder.FetchProfileItem.UID);
                f.fetch(all, fp);
                // La prima volta non notifico niente: mi segno quello che c'e'
                // e basta, altrimenti un account appena aggiunto darebbe una
                // notifica per ogni messaggio.
                Set<String> saw = np.getStringSet("k_" + id, null);
                Set<String> done = new HashSet<>(pop(acc).getStringSet("trash", new HashSet<>()));
                done.addAll(pop(acc).getStringSet("archive", new HashSet<>()));
                Set<String> ora = new HashSet<>();
                for (Message m : all) {
                    String u = ((POP3Folder) f).getUID(m);
                    if (u == null) {
                        continue;
                    }
                    ora.add(u);
                    // gia' visto, gia' letto o gia' nel Cestino/Archivio:
                    // non e' posta nuova da segnalare
                    if (saw != null && !saw.contains(u) && !seen.contains(u) && !done.contains(u)) {
                        nuovi.add(m);
                    }
                }
                // The baseline is always replaced by the UIDs now on the server, so UIDs that have
                // left drop out of it.
                np.edit().putStringSet("k_" + id, ora).apply();
            } else {
                int n = f.getMessageCount();
                // The UID of the last message in sequence order, or 0 for an empty folder.
                long top = n > 0 ? ((UIDFolder) f).getUID(f.getMessage(n)) : 0;
                long ultimo = np.getLong("u_" + id, -1);
                if (ultimo < 0) {
                    // prima volta, segnato e basta
                } else if (top > ultimo) {
                    // For example, with ultimo 120 and top 125 this asks for UIDs 121 and up. An
                    // IMAP range "n:*" always includes the last message even when its UID is below
                    // n, which is why the loop checks u > ultimo again.
                    Message[] sopra = ((UIDFolder) f).getMessagesByUID(ultimo + 1, UIDFolder.LASTUID);
                    FetchProfile fp = new FetchProfile();
                    fp.add(FetchProfile.Item.FLAGS);
                    fp.add(UIDFolder.FetchProfileItem.UID);
                    f.fetch(sopra, fp);
                    for (Message m : sopra) {
                        if (m == null) continue;
                        long u = ((UIDFolder) f).getUID(m);
                        if (u > ultimo && !m.isSet(Flags.Flag.SEEN)) {
                            nuovi.add(m);
                        }
                    }
                }
                // The stored UID is written on the first run and whenever it grows, so once set it
                // never goes down.
                if (ultimo < 0 || top > ultimo) {
                    np.edit().putLong("u_" + id, top).apply();
                }
            }
            if (nuovi.isEmpty()) {
                return out;
            }
            // Al massimo i 20 piu' recenti.
            if (nuovi.size() > 20) {
                nuovi = nuovi.subList(nuovi.size() - 20, nuovi.size());
            }
            Message[] arr = nuovi.toArray(new Message[0]);
            FetchProfile fp = new FetchProfile();
            fp.add(FetchProfile.Item.ENVELOPE);
            f.fetch(arr, fp);
            for (int i = arr.length - 1; i >= 0; i--) {
                out.add(summary(acc, f, arr[i], seen, new HashSet<>()));
            }
        } finally {
            close(f, false);
        }
        return out;
    }

    /**
     * Una pagina della cartella, dal piu' recente. Con una ricerca, IMAP la
     * fa fare al server.
     */
    JSONObject list(JSONObject acc, String folderName, int page, String query) throws Exception {
        // POP3 goes to `popList`. The rest of this method is the IMAP path, where a non-blank
        // query is run by the server instead of by paging.
        if (isPop(acc)) {
            return popList(acc, folderName, page, query);
        }
        Folder f = open(acc, folderName, Folder.READ_ONLY);
        try {
            int total = f.getMessageCount();
            long start, end;
            boolean globalSearch = query != null && !query.trim().isEmpty() && !isPop(acc);
            Message[] slice;
            if (globalSearch) {
                // Cerco sul server: oggetto, mittente, destinatario. Niente
                // corpo, e al massimo gli ultimi 150 risultati.
                String q = query.trim();
                // Matches a message if its subject, From or To contains the text; JavaMail turns
                // this into an IMAP SEARCH.
                SearchTerm st = new OrTerm(new SearchTerm[]{
                        new SubjectTerm(q),
                        new FromStringTerm(q),
                        new RecipientStringTerm(Message.RecipientType.TO, q)
                });
                // Hits come back in sequence order, so the copy keeps the newest 150. For example,
                // 400 hits give slice = hit[250..399]. start and end are set to 0 so more is
                // false, and total stays the folder's count.
                Message[] hit = f.search(st);
                int cap = 150;
                int s = Math.min(hit.length, cap);
                slice = new Message[s];
                System.arraycopy(hit, hit.length - s, slice, 0, s);
                start = end = 0;
            } else {
                // IMAP sequence numbers are 1-based and the range is inclusive. With total 100:
                // page 0 gives end 100 and start 61, i.e. 40 messages, and page 2 gives end 20 and
                // start 1, so more is false. The long product keeps a very large page number from
                // overflowing int.
                end = total - page * (long) PAGE;
                if (end < 1) {
                    return new JSONObject().put("total", total).put("more", false).put("items", new JSONArray());
                }
                start = Math.max(1, end - PAGE + 1);
                slice = f.getMessages((int) start, (int) end);
            }
            FetchProfile fp = new FetchProfile();
            fp.add(FetchProfile.Item.ENVELOPE);
            fp.add(FetchProfile.Item.FLAGS);
            fp.add(FetchProfile.Item.CONTENT_INFO);
            fp.add(UIDFolder.FetchProfileItem.UID);
            // One round trip fetches envelope, flags, content type and UID for the whole slice, so
            // `summary` needs no per-message requests.
            f.fetch(slice, fp);
            Set<String> seen = isPop(acc) ? pop(acc).getStringSet("seen", new HashSet<>()) : null;
            Set<String> flagged = isPop(acc) ? pop(acc).getStringSet("flag", new HashSet<>()) : null;
            JSONArray items = new JSONArray();
            String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
            for (int i = slice.length - 1; i >= 0; i--) {
                JSONObject o = summary(acc, f, slice[i], seen, flagged);
                if (isPop(acc) && !q.isEmpty()) {
                    String hay = (o.optString("from") + " " + o.optString("fromEmail") + " "
                            + o.optString("subject")).toLowerCase(Locale.ROOT);
                    if (!hay.contains(q)) {
                        continue;
                    }
                }
                items.put(o);
            }
            // more is true while messages older than the slice remain, i.e. start is above 1.
            return new JSONObject().put("total", total).put("more", start > 1).put("items", items);
        } finally {
            close(f, false);
        }
    }

    // ================================================== il messaggio =======

    private static Message[] byUids(Folder f, JSONArray uids) throws Exception {
        // UIDs arrive as strings. For IMAP they are parsed as long, so a non-numeric one throws
        // NumberFormatException. UIDs no longer present are skipped silently, and only an entirely
        // empty result throws. `emptyFolder` recognizes that error by the start of its message
        // text. POP3 fetches every UID and scans them, and returns matches in server order rather
        // than request order.
        List<Message> out = new ArrayList<>();
        if (f instanceof UIDFolder) {
            for (int i = 0; i < uids.length(); i++) {
                Message m = ((UIDFolder) f).getMessageByUID(Long.parseLong(uids.getString(i)));
                if (m != null) {
                    out.add(m);
                }
            }
        } else if (f instanceof POP3Folder) {
            Set<String> want = new HashSet<>();
            for (int i = 0; i < uids.length(); i++) {
                want.add(uids.getString(i));
            }
            Message[] all = f.getMessages();
            FetchProfile fp = new FetchProfile();
            fp.add(UIDFolder.FetchProfileItem.UID);
            f.fetch(all, fp);
            for (Message m : all) {
                if (want.contains(((POP3Folder) f).getUID(m))) {
                    out.add(m);
                }
            }
        }
        if (out.isEmpty()) {
            throw new Exception("Messaggio non piu' presente sul server");
        }
        return out.toArray(new Message[0]);
    }

    /**
     * IMAP opens read-write so the message can be marked SEEN. Empty sets are passed to `summary`,
     * which leaves "seen" false for POP3 until it is set to true at the end. messageId and
     * references are what a reply sends back as In-Reply-To and References.
     */
    JSONObject read(JSONObject acc, String folderName, String uid) throws Exception {
        Folder f = open(acc, folderName, isPop(acc) ? Folder.READ_ONLY : Folder.READ_WRITE);
        try {
            Message m = byUids(f, new JSONArray().put(uid))[0];
            JSONObject o = summary(acc, f, m, new HashSet<>(), new HashSet<>());
            o.put("toList", addrs(m.getRecipients(Message.RecipientType.TO)));
            o.put("ccList", addrs(m.getRecipients(Message.RecipientType.CC)));
            o.put("replyTo", addrs(m.getReplyTo()));
            String mid = "";
            // Only the first Message-ID header is used, or "" when there is none.
            String[] mids = m.getHeader("Message-ID");
            if (mids != null && mids.length > 0) mid = mids[0];
            o.put("messageId", mid);
            String refs = "";
            String[] r = m.getHeader("References");
            if (r != null && r.length > 0) refs = r[0];
            o.put("references", refs);

            Body body = new Body();
            // Starts at the message itself with the empty path; child parts get "0", "1", "0.1"
            // and so on.
            walk(m, "", body);
            String html = body.html;
            if (html != null) {
                // Le immagini inline (cid:) diventano data: URI; quelle troppo
                // grandi o illeggibili restano col loro cid:.
                for (Map.Entry<String, String> e : body.cids.entrySet()) {
                    // Each "cid:<id>" in the HTML is replaced by the part's data as a data: URI,
                    // for example "cid:img1@x" becomes "data:image/png;base64,...". A failure on
                    // one image leaves only that reference unchanged.
                    try {
                        Part p = partAt(m, e.getValue());
                        // getSize is the encoded size and is -1 when unknown, so an image of
                        // unknown size is still inlined.
                        if (p.getSize() > 2500000) {
                            continue;
                        }
                        String mime = baseMime(p.getContentType());
                        byte[] b = bytes(p.getInputStream());
                        String uri = "data:" + mime + ";base64," + Base64.encodeToString(b, Base64.NO_WRAP);
                        html = html.replace("cid:" + e.getKey(), uri);
                    } catch (Exception ignored) {
                    }
                }
                o.put("html", html);
                o.put("isHtml", true);
            } else {
                // Il testo piano diventa HTML con i link cliccabili.
                o.put("html", textToHtml(body.text == null ? "" : body.text));
                o.put("isHtml", false);
            }
            o.put("text", body.text != null ? body.text : "");
            o.put("attachments", body.atts);
            // POP3 records the read state locally on a copy of the set. IMAP sets SEEN only when
            // it is missing, which saves a store command for mail already read.
            if (isPop(acc)) {
                Set<String> s = new HashSet<>(pop(acc).getStringSet("seen", new HashSet<>()));
                s.add(uid);
                pop(acc).edit().putStringSet("seen", s).apply();
            } else if (!m.isSet(Flags.Flag.SEEN)) {
                m.setFlag(Flags.Flag.SEEN, true);
            }
            o.put("seen", true);
            return o;
        } finally {
            close(f, false);
        }
    }

    /** Il corpo: html, testo, allegati e immagini inline (cid -> percorso della parte). */
    private static class Body {
        /**
         * html and text hold the first body part of each kind that `walk` found. atts holds {id,
         * name, size, mime}, with id being the part path. cids maps a content id, without angle
         * brackets, to its part path, in the order found.
         */
        String html, text;
        JSONArray atts = new JSONArray();
        Map<String, String> cids = new LinkedHashMap<>();
    }

    /**
     * Scorre le parti del messaggio. Ogni parte e' identificata dal suo
     * percorso dentro il messaggio (es. "1.0").
     */
    private void walk(Part p, String path, Body out) throws Exception {
        // For multipart/alternative only one child is walked. The last text/html or multipart
        // child wins; failing those, the first text/plain. For example, [plain, html] walks the
        // html and keeps the plain one as text, and [plain, related] walks the related part. The
        // other text/plain children only fill text if it is still empty.
        if (p.isMimeType("multipart/alternative")) {
            Multipart mp = (Multipart) p.getContent();
            int htmlAt = -1;
            for (int i = 0; i < mp.getCount(); i++) {
                Part sub = mp.getBodyPart(i);
                if (sub.isMimeType("text/html") || sub.isMimeType("multipart/*")
                        || htmlAt < 0 && sub.isMimeType("text/plain")) {
                    htmlAt = i;
                }
            }
            for (int i = 0; i < mp.getCount(); i++) {
                Part sub = mp.getBodyPart(i);
                if (i == htmlAt) {
                    walk(sub, sub(path, i), out);
                } else if (sub.isMimeType("text/plain") && out.text == null) {
                    out.text = text(sub);
                }
            }
            return;
        }
        // Every other multipart (mixed, related and so on) is walked child by child in order, each
        // with its own path.
        if (p.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) p.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                walk(mp.getBodyPart(i), sub(path, i), out);
            }
            return;
        }
        String dis = p.getDisposition();
        String fn = null;
        try {
            fn = p.getFileName();
        } catch (Exception ignored) {
        }
        // An embedded message counts as an attachment even without a disposition. fn stays null
        // when the file name cannot be read.
        boolean isAtt = "attachment".equalsIgnoreCase(dis) || p.isMimeType("message/rfc822");
        String cid = null;
        if (p instanceof MimeBodyPart) {
            cid = ((MimeBodyPart) p).getContentID();
        }
        if (cid != null) {
            // "<abc@x>" becomes "abc@x", the form an HTML body uses after "cid:".
            cid = cid.replaceAll("^<|>$", "");
        }
        // Only the first unnamed inline part of each text type becomes the body. A later unnamed
        // text part matches none of the branches below and is left out of the result.
        if (!isAtt && p.isMimeType("text/html") && out.html == null && fn == null) {
            out.html = text(p);
            return;
        }
        if (!isAtt && p.isMimeType("text/plain") && out.text == null && fn == null) {
            out.text = text(p);
            return;
        }
        // Le immagini inline fanno parte del corpo, non sono allegati.
        if (!isAtt && cid != null && p.isMimeType("image/*")) {
            out.cids.put(cid, path);
            return;
        }
        // Anything named, marked as an attachment, or not text becomes an attachment entry whose
        // id is the path that `saveAttachment` and forwarding resolve. With no name it becomes
        // "messaggio.eml" for an embedded message and "allegato" otherwise.
        if (isAtt || fn != null || !p.isMimeType("text/*")) {
            String name = fn == null ? (p.isMimeType("message/rfc822") ? "messaggio.eml" : "allegato") : decodeName(fn);
            // un'immagine allegata con un cid la mostro anche nel corpo
            if (cid != null && p.isMimeType("image/*")) {
                out.cids.put(cid, path);
            }
            out.atts.put(new JSONObject().put("id", path).put("name", name)
                    .put("size", p.getSize()).put("mime", baseMime(p.getContentType())));
        }
    }

    /**
     * Builds child paths with 0-based indexes: "" plus 0 gives "0", and "0" plus 1 gives "0.1".
     */
    private static String sub(String prefix, int i) {
        return prefix.isEmpty() ? String.valueOf(i) : prefix + "." + i;
    }

    /**
     * Follows the paths `walk` made. "1.0" takes child 1 of the root, then child 0 of that. An
     * empty path is the root itself. A path that no longer fits the message throws.
     */
    private static Part partAt(Part root, String path) throws Exception {
        Part c = root;
        if (path.isEmpty()) {
            return c;
        }
        for (String x : path.split("\\.")) {
            c = ((Multipart) c.getContent()).getBodyPart(Integer.parseInt(x));
        }
        return c;
    }

    /** Il corpo come testo; se la decodifica fallisce, leggo i byte grezzi. */
    private static String text(Part p) {
        // getContent decodes with the part's charset. A stream is read as UTF-8, and any other
        // object gives "". If decoding throws, for example on an unknown charset, the
        // transfer-decoded bytes are read as UTF-8; a second failure gives "".
        try {
            Object o = p.getContent();
            if (o instanceof String) {
                return (String) o;
            }
            if (o instanceof InputStream) {
                return new String(bytes((InputStream) o), StandardCharsets.UTF_8);
            }
            return "";
        } catch (Exception ignored) {
        }
        try {
            return new String(bytes(p.getInputStream()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Decodes RFC 2047 encoded words. On failure the name comes back as given.
     */
    private static String decodeName(String n) {
        try {
            return MimeUtility.decodeText(n);
        } catch (Exception e) {
            return n;
        }
    }

    /**
     * "text/html; charset=utf-8" gives "text/html", and a null type gives
     * "application/octet-stream". A ';' at index 0 leaves the whole string as is.
     */
    private static String baseMime(String ct) {
        if (ct == null) {
            return "application/octet-stream";
        }
        int s = ct.indexOf(';');
        return (s > 0 ? ct.substring(0, s) : ct).trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Reads until read returns 0 or -1, closes the stream and keeps the whole content in memory.
     */
    private static byte[] bytes(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        try (in) {
            while ((n = in.read(buf)) > 0) {
                b.write(buf, 0, n);
            }
        }
        return b.toByteArray();
    }

    // --- testo piano -> HTML ---------------------------------------------
    // Prima si fa l'escape di tutto il testo, poi si aggiungono a mano solo i
    // tag <a> per link e indirizzi e-mail: il testo del messaggio resta testo.

    private static final Pattern URL = Pattern.compile(
            "(?i)\\b((?:https?://|www\\.)[^\\s<>\"]+|[\\w.+-]+@[\\w-]+(?:\\.[\\w-]+)+)");

    private static String textToHtml(String t) {
        // 1) escape di tutti i caratteri speciali
        String e = t.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;");
        // 2) link cliccabili, cercati sul testo gia' sottoposto a escape
        Matcher m = URL.matcher(e);
        // appendReplacement takes a StringBuffer here.
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String raw = m.group(1);
            String tail = "";
            // la punteggiatura finale non fa parte del link
            while (!raw.isEmpty() && ".,;:!?)]}'".indexOf(raw.charAt(raw.length() - 1)) >= 0) {
                tail = raw.charAt(raw.length() - 1) + tail;
                raw = raw.substring(0, raw.length() - 1);
            }
            // un'entita' troncata in coda ("&gt", "&quot") resta fuori dal link
            if (raw.endsWith("&gt") || raw.endsWith("&quot")) {
                int amp = raw.lastIndexOf('&');
                tail = raw.substring(amp) + tail;
                raw = raw.substring(0, amp);
            }
            String href;
            // Something with '@' and no '/' is taken as an e-mail address. A URL with '@' in its
            // path stays a web link.
            if (raw.contains("@") && !raw.contains("/")) {
                href = "mailto:" + raw;
            } else if (raw.regionMatches(true, 0, "www.", 0, 4)) {
                href = "https://" + raw;
            } else {
                href = raw;
            }
            String repl = "<a href=\"" + href + "\">" + raw + "</a>" + tail;
            // quoteReplacement: '$' e '\' nel link non vanno interpretati
            m.appendReplacement(out, Matcher.quoteReplacement(repl));
        }
        m.appendTail(out);
        // The result is wrapped in a div with class "plain".
        return "<div class=\"plain\">" + out + "</div>";
    }

    // ============================================================ gli indirizzi ===

    private static String display(Address a) {
        // Prefers a non-blank personal name, then the bare address. Non-Internet addresses use
        // toString.
        if (a instanceof InternetAddress) {
            InternetAddress ia = (InternetAddress) a;
            String p = ia.getPersonal();
            if (p != null && !p.trim().isEmpty()) {
                return p;
            }
            return ia.getAddress();
        }
        return a.toString();
    }

    private static String email(Address a) {
        return a instanceof InternetAddress ? ((InternetAddress) a).getAddress() : a.toString();
    }

    /**
     * A null array, such as a missing Cc header, gives an empty JSON array.
     */
    private static JSONArray addrs(Address[] addrs) throws Exception {
        JSONArray out = new JSONArray();
        if (addrs != null) {
            for (Address a : addrs) {
                out.put(new JSONObject().put("name", display(a)).put("email", email(a)));
            }
        }
        return out;
    }

    /** Salva l'allegato nella cartella Download/Mailo. */
    Uri saveAttachment(JSONObject acc, String folderName, String uid, String path) throws Exception {
        // path is an attachment id from `read`. The file goes through MediaStore.Downloads with a
        // relative path, an API that exists from Android 10.
        Folder f = open(acc, folderName, Folder.READ_ONLY);
        try {
            Message m = byUids(f, new JSONArray().put(uid))[0];
            Part p = partAt(m, path);
            String name = p.getFileName();
            if (name == null) {
                name = "allegato";
            }
            // Characters not allowed in file names become '_', for example "a/b:c.pdf" becomes
            // "a_b_c.pdf".
            name = decodeName(name).replaceAll("[\\\\/:*?\"<>|]", "_");
            ContentValues v = new ContentValues();
            v.put(MediaStore.Downloads.DISPLAY_NAME, name);
            v.put(MediaStore.Downloads.MIME_TYPE, baseMime(p.getContentType()));
            v.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Mailo");
            ContentResolver cr = ctx.getContentResolver();
            Uri uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
            if (uri == null) {
                throw new Exception("Impossibile salvare il file");
            }
            // Both streams are closed by try-with-resources, even when the copy fails.
            try (InputStream in = p.getInputStream(); OutputStream out = cr.openOutputStream(uri)) {
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            return uri;
        } finally {
            close(f, false);
        }
    }

    // ============================================ segno, sposto, cancello ===

    void flag(JSONObject acc, String folderName, JSONArray uids, String kind, boolean value) throws Exception {
        // For POP3, kind "seen" edits the seen set and every other kind edits the flag set, with
        // no server contact. For IMAP, "seen" maps to SEEN, "answered" to ANSWERED and anything
        // else to FLAGGED. `byUids` throws if none of the UIDs remains.
        if (isPop(acc)) {
            String k = "seen".equals(kind) ? "seen" : "flag";
            Set<String> s = new HashSet<>(pop(acc).getStringSet(k, new HashSet<>()));
            for (int i = 0; i < uids.length(); i++) {
                String u = uids.getString(i);
                if (value) {
                    s.add(u);
                } else {
                    s.remove(u);
                }
            }
            pop(acc).edit().putStringSet(k, s).apply();
            return;
        }
        Folder f = open(acc, folderName, Folder.READ_WRITE);
        try {
            Flags.Flag fl = "seen".equals(kind) ? Flags.Flag.SEEN
                    : ("answered".equals(kind) ? Flags.Flag.ANSWERED : Flags.Flag.FLAGGED);
            f.setFlags(byUids(f, uids), new Flags(fl), value);
        } finally {
            close(f, false);
        }
    }

    /**
     * POP3 accepts only the three virtual names; INBOX takes the UIDs out of both local sets. For
     * IMAP the target folder comes from the cached store unopened, which copy and move do not
     * need. Closing with expunge makes the copy-and-delete fallback of `moveMsgs` actually remove
     * the originals.
     */
    void move(JSONObject acc, String folderName, JSONArray uids, String target) throws Exception {
        if (isPop(acc)) {
            if ("TRASH".equals(target) || "INBOX".equals(target) || "ARCHIVE".equals(target)) {
                popPlace(acc, uids, target);
            } else {
                throw new Exception("Con POP3 non ci sono cartelle sul server");
            }
            return;
        }
        Folder from = open(acc, folderName, Folder.READ_WRITE);
        try {
            Folder to = store(acc).getFolder(target);
            moveMsgs(acc, from, byUids(from, uids), to);
        } finally {
            close(from, true);
        }
    }

    /** Sposto con MOVE quando il server lo supporta, se no copio e cancello. */
    private void moveMsgs(JSONObject acc, Folder from, Message[] msgs, Folder to) throws Exception {
        // MOVE is the IMAP extension for moving messages. Without it the messages are copied and
        // flagged DELETED, and they disappear only when the caller closes from with expunge;
        // `move`, `delete` and `archive` all do.
        Store s = store(acc);
        if (((IMAPStore) s).hasCapability("MOVE")) {
            ((IMAPFolder) from).moveMessages(msgs, to);
            return;
        }
        from.copyMessages(msgs, to);
        from.setFlags(msgs, new Flags(Flags.Flag.DELETED), true);
    }

    /**
     * Cancella i messaggi. Su Gmail li sposto nel Cestino e poi li cancello
     * anche da li'; altrove li segno \Deleted e la chiusura con expunge li toglie.
     */
    String delete(JSONObject acc, String folderName, JSONArray uids) throws Exception {
        // trash is looked up only when the incoming host contains "gmail", so on other hosts the
        // messages are flagged DELETED and expunged on close. On those hosts, if the folder is
        // already the trash, they are flagged there directly.
        if (isPop(acc)) {
            popDelete(acc, uids);
            return "deleted";
        }
        String host = acc.optString("inHost").toLowerCase(Locale.ROOT);
        boolean gmail = host.contains("gmail");
        Folder trash = gmail ? findRole(acc, "trash") : null;

        Folder f = open(acc, folderName, Folder.READ_WRITE);
        // I Message-ID dei messaggi spostati nel Cestino, per ritrovarli li'.
        List<String> gmailIds = new ArrayList<>();
        try {
            Message[] msgs = byUids(f, uids);
            // Message-IDs are taken before the move because UIDs change once the messages reach
            // the trash folder.
            if (trash != null && !trash.getFullName().equals(f.getFullName())) {
                if (gmail) {
                    for (Message m : msgs) {
                        String[] hh = m.getHeader("Message-ID");
                        if (hh != null && hh.length > 0) {
                            gmailIds.add(hh[0]);
                        }
                    }
                }
                moveMsgs(acc, f, msgs, trash);
            } else {
                // Niente Cestino da usare: segno \Deleted (sparisce col close)
                f.setFlags(msgs, new Flags(Flags.Flag.DELETED), true);
            }
        } finally {
            close(f, true);
        }
        // Gmail: ritrovo nel Cestino i messaggi appena spostati, per
        // Message-ID, e li segno \Deleted.
        if (!gmailIds.isEmpty()) {
            // The trash is reopened after the first folder has closed. Each Message-ID costs one
            // header search. A message without a Message-ID is moved but not found here, so it
            // stays in the trash.
            Folder inTrash = open(acc, trash.getFullName(), Folder.READ_WRITE);
            try {
                List<Message> copie = new ArrayList<>();
                for (String id : gmailIds) {
                    Collections.addAll(copie, inTrash.search(new HeaderTerm("Message-ID", id)));
                }
                if (!copie.isEmpty()) {
                    inTrash.setFlags(copie.toArray(new Message[0]),
                            new Flags(Flags.Flag.DELETED), true);
                }
            } finally {
                close(inTrash, true);
            }
        }
        return "deleted";
    }

    /**
     * Svuota il Cestino (con POP3 quello locale, cancellando dal server) o lo
     * Spam, e dice quanti messaggi ha tolto.
     */
    int emptyFolder(JSONObject acc, String folderName) throws Exception {
        // For POP3, every trashed UID is deleted from the server and the local set is then
        // removed. The count returned is the size of the set, not how many messages were still on
        // the server. An error whose message starts like the one from `byUids` means none of them
        // is left there, and it is ignored.
        if (isPop(acc)) {
            Set<String> trash = new HashSet<>(pop(acc).getStringSet("trash", new HashSet<>()));
            if (trash.isEmpty()) {
                return 0;
            }
            JSONArray ids = new JSONArray();
            for (String u : trash) {
                ids.put(u);
            }
            // Se i messaggi non sono piu' sul server, va bene lo stesso.
            try {
                popDelete(acc, ids);
            } catch (Exception e) {
                if (!e.getMessage().startsWith("Messaggio non")) {
                    throw e;
                }
            }
            pop(acc).edit().remove("trash").apply();
            return ids.length();
        }
        // Si svuotano solo il Cestino e lo Spam, mai altre cartelle.
        String role = role(store(acc).getFolder(folderName));
        if (!"trash".equals(role) && !"junk".equals(role)) {
            throw new Exception("Si puo' svuotare solo il Cestino o lo Spam");
        }
        Folder f = open(acc, folderName, Folder.READ_WRITE);
        try {
            // The messages are only flagged here; expunge on close removes them, and the count
            // returned is the number flagged.
            Message[] all = f.getMessages();
            if (all.length > 0) {
                f.setFlags(all, new Flags(Flags.Flag.DELETED), true);
            }
            return all.length;
        } finally {
            close(f, true);
        }
    }

    /** Crea la cartella "Trash" sull'account IMAP. */
    private Folder createTrash(JSONObject acc) throws Exception {
        return createFolder(acc, "Trash", "il Cestino");
    }

    /**
     * Crea (se manca) una cartella IMAP nel primo namespace personale, o alla
     * radice.
     */
    private Folder createFolder(JSONObject acc, String name, String whatIsMissing) throws Exception {
        // root is the first personal namespace when the server reports one, else the default
        // folder with an empty full name. For example, namespace "INBOX" with separator '.' gives
        // "INBOX.Archive", and an empty root gives "Archive". An existing folder is reused as is.
        // `create` returning false throws with whatIsMissing in the message.
        Store s = store(acc);
        Folder root = s.getDefaultFolder();
        try {
            Folder[] ns = s.getPersonalNamespaces();
            if (ns != null && ns.length > 0) root = ns[0];
        } catch (Exception ignored) {
        }
        Folder f = s.getFolder(root.getFullName().isEmpty()
                ? name : root.getFullName() + root.getSeparator() + name);
        if (!f.exists() && !f.create(Folder.HOLDS_MESSAGES)) {
            throw new Exception("Il server non permette di creare " + whatIsMissing);
        }
        return f;
    }

    /**
     * Each UID is first removed from both sets so it sits in at most one of them. Target INBOX
     * leaves it in neither, which shows it in the inbox again. Both sets are written with one
     * apply.
     */
    private void popPlace(JSONObject acc, JSONArray uids, String target) throws Exception {
        Set<String> trash = new HashSet<>(pop(acc).getStringSet("trash", new HashSet<>()));
        Set<String> archive = new HashSet<>(pop(acc).getStringSet("archive", new HashSet<>()));
        for (int i = 0; i < uids.length(); i++) {
            String u = uids.getString(i);
            trash.remove(u);
            archive.remove(u);
            if ("TRASH".equals(target)) trash.add(u);
            else if ("ARCHIVE".equals(target)) archive.add(u);
        }
        pop(acc).edit().putStringSet("trash", trash).putStringSet("archive", archive).apply();
    }

    /**
     * Archivio. Sposto nella cartella col ruolo \Archive (su Gmail, in mancanza,
     * "Tutti i messaggi"). Se non c'e' la creo col nome "Archive".
     */
    void archive(JSONObject acc, String folderName, JSONArray uids) throws Exception {
        // Search order: a folder with the archive role, then "all" on hosts containing "gmail",
        // then a new "Archive" folder. Archiving from the archive folder itself, compared by full
        // name, is refused.
        if (isPop(acc)) { popPlace(acc, uids, "ARCHIVE"); return; }

        Folder arch = findRole(acc, "archive");
        if (arch == null) {
            String host = acc.optString("inHost").toLowerCase(Locale.ROOT);
            if (host.contains("gmail")) arch = findRole(acc, "all");
        }
        if (arch == null) {
            arch = createFolder(acc, "Archive", "l'Archivio");
        }
        if (arch.getFullName().equals(folderName)) {
            throw new Exception("Il messaggio e' gia' nell'Archivio");
        }
        Folder f = open(acc, folderName, Folder.READ_WRITE);
        try {
            moveMsgs(acc, f, byUids(f, uids), arch);
        } finally {
            close(f, true);
        }
    }

    /**
     * POP3 deletion takes effect when the folder closes with expunge. The UIDs then leave the
     * trash and archive sets, while the seen and flag sets keep them. If `byUids` throws, the
     * local sets are left unchanged.
     */
    private void popDelete(JSONObject acc, JSONArray uids) throws Exception {
        Folder f = open(acc, "INBOX", Folder.READ_WRITE);
        try {
            f.setFlags(byUids(f, uids), new Flags(Flags.Flag.DELETED), true);
        } finally {
            close(f, true);
        }
        Set<String> trash = new HashSet<>(pop(acc).getStringSet("trash", new HashSet<>()));
        Set<String> arch = new HashSet<>(pop(acc).getStringSet("archive", new HashSet<>()));
        for (int i = 0; i < uids.length(); i++) {
            trash.remove(uids.getString(i));
            arch.remove(uids.getString(i));
        }
        pop(acc).edit().putStringSet("trash", trash).putStringSet("archive", arch).apply();
    }

    // ============================================================= l'uscita ===

    private Transport transport(JSONObject acc) throws Exception {
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
        // A missing smtpSecurity counts as "ssl" and gives smtps. "starttls" gives smtp with
        // STARTTLS required, and any other value gives smtp with no TLS properties set.
        String security = acc.optString("smtpSecurity", "ssl");
        String proto = "ssl".equals(security) ? "smtps" : "smtp";
        Session session = Session.getInstance(props(proto, security));
        Transport t = session.getTransport(proto);
        String u = acc.optString("smtpUser");
        String pw = acc.optString("smtpPass");
        // Empty smtpUser or smtpPass fall back to the incoming login and password. The caller must
        // close the returned transport.
        t.connect(acc.getString("smtpHost"), acc.optInt("smtpPort", -1),
                u.isEmpty() ? user(acc) : u, pw.isEmpty() ? acc.optString("pass") : pw);
        return t;
    }

    /** Compone il messaggio MIME, con allegati e inoltri, e lo invia. */
    void send(JSONObject acc, JSONObject m) throws Exception {
        // This Session only builds the message; sending goes through the one `transport` creates.
        Session session = Session.getInstance(new Properties());
        MimeMessage msg = new MimeMessage(session);
        String disp = acc.optString("displayName");
        msg.setFrom(disp.isEmpty()
                ? new InternetAddress(acc.getString("email"))
                : new InternetAddress(acc.getString("email"), disp, "UTF-8"));
        setRcpt(msg, Message.RecipientType.TO, m.optString("to"));
        setRcpt(msg, Message.RecipientType.CC, m.optString("cc"));
        setRcpt(msg, Message.RecipientType.BCC, m.optString("bcc"));
        // `setRcpt` skips blank fields, so with To, Cc and Bcc all blank there are no recipients
        // and nothing is sent.
        if (msg.getAllRecipients() == null || msg.getAllRecipients().length == 0) {
            throw new Exception("Manca il destinatario");
        }
        msg.setSubject(m.optString("subject"), "UTF-8");
        // In-Reply-To e References tengono la risposta nella conversazione.
        if (!m.optString("inReplyTo").isEmpty()) {
            msg.setHeader("In-Reply-To", m.optString("inReplyTo"));
            // For example, references "<a@x>" with inReplyTo "<b@x>" gives "<a@x> <b@x>". With no
            // references the trim leaves just "<b@x>".
            msg.setHeader("References", (m.optString("references") + " " + m.optString("inReplyTo")).trim());
        }
        msg.setHeader("X-Mailer", "Mailo");

        List<MimeBodyPart> atts = new ArrayList<>();
        // Each entry holds a content "uri" and a "name". The whole file is read into memory, and
        // the MIME type comes from the ContentResolver.
        JSONArray picked = m.optJSONArray("attachments");
        if (picked != null) {
            ContentResolver cr = ctx.getContentResolver();
            for (int i = 0; i < picked.length(); i++) {
                JSONObject a = picked.getJSONObject(i);
                Uri uri = Uri.parse(a.getString("uri"));
                String mime = cr.getType(uri);
                // tipo sconosciuto: valore di default
                if (mime == null) mime = "application/octet-stream";
                MimeBodyPart bp = new MimeBodyPart();
                bp.setDataHandler(new DataHandler(new ByteArrayDataSource(bytes(cr.openInputStream(uri)), mime)));
                bp.setFileName(a.optString("name", "allegato"));
                bp.setDisposition(Part.ATTACHMENT);
                bp.setHeader("Content-Transfer-Encoding", "base64");
                atts.add(bp);
            }
        }

        // L'inoltro: gli allegati del messaggio originale li riprendo dal server.
        JSONObject fwd = m.optJSONObject("forward");
        // The forwarded message may belong to another account, looked up by id. parts holds the
        // attachment ids from `read`. Their bytes are copied into memory before the folder closes,
        // since part content cannot be read from a closed folder.
        if (fwd != null) {
            JSONObject from = fwd.optString("acct").equals(acc.optString("id")) ? acc
                    : vault.account(fwd.getString("acct"));
            Folder f = open(from, fwd.getString("folder"), Folder.READ_ONLY);
            try {
                Message om = byUids(f, new JSONArray().put(fwd.getString("uid")))[0];
                JSONArray parts = fwd.optJSONArray("parts");
                for (int i = 0; parts != null && i < parts.length(); i++) {
                    Part p = partAt(om, parts.getString(i));
                    MimeBodyPart bp = new MimeBodyPart();
                    bp.setDataHandler(
                            new DataHandler(new ByteArrayDataSource(bytes(p.getInputStream()), baseMime(p.getContentType()))));
                    String name = p.getFileName();
                    bp.setFileName(name == null ? "allegato" : decodeName(name));
                    bp.setDisposition(Part.ATTACHMENT);
                    bp.setHeader("Content-Transfer-Encoding", "base64");
                    atts.add(bp);
                }
            } finally {
                close(f, false);
            }
        }

        String body = m.optString("body");
        // Without attachments the message is a single UTF-8 text part; with them it is
        // multipart/mixed with the text first.
        if (atts.isEmpty()) {
            msg.setText(body, "UTF-8");
        } else {
            MimeMultipart mp = new MimeMultipart("mixed");
            MimeBodyPart text = new MimeBodyPart();
            text.setText(body, "UTF-8");
            mp.addBodyPart(text);
            for (MimeBodyPart a : atts) {
                mp.addBodyPart(a);
            }
            msg.setContent(mp);
        }
        msg.setSentDate(new Date());
        // saveChanges fills in derived headers such as Message-ID and Content-Type before the
        // message is sent and appended to Sent.
        msg.saveChanges();

        // A new transport is opened per send and closed even if sending fails.
        Transport t = transport(acc);
        try {
            t.sendMessage(msg, msg.getAllRecipients());
        } finally {
            try {
                t.close();
            } catch (Exception ignored) {
            }
        }

        // Copia nella Posta inviata del server, tranne che con Gmail.
        if (!isPop(acc)) {
            // Appending a copy to Sent is skipped when the SMTP host contains "gmail". Failures
            // are ignored so a message already sent is not reported as an error. The copy is
            // marked SEEN and appended without opening the folder.
            String host = acc.optString("smtpHost").toLowerCase(Locale.ROOT);
            if (!host.contains("gmail")) {
                try {
                    Folder sent = findRole(acc, "sent");
                    if (sent != null) {
                        msg.setFlag(Flags.Flag.SEEN, true);
                        sent.appendMessages(new Message[]{msg});
                    }
                } catch (Exception ignored) {
                }
            }
        }
        // La risposta segna l'originale come risposto.
        JSONObject re = m.optJSONObject("replyOf");
        // replyOf names the folder and uid of the original. A failure to flag it does not fail the
        // send.
        if (re != null && !isPop(acc)) {
            try {
                flag(acc, re.getString("folder"), new JSONArray().put(re.getString("uid")), "answered", true);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Semicolons act as commas and trailing commas are dropped: "a@x; b@y;" becomes "a@x, b@y".
     * Parsing is not strict, and a blank value sets nothing.
     */
    private static void setRcpt(MimeMessage msg, Message.RecipientType t, String v) throws Exception {
        if (v != null && !v.trim().isEmpty()) {
            msg.setRecipients(t, InternetAddress.parse(v.replace(';', ',').trim()
                    .replaceAll(",+\\s*$", ""), false));
        }
    }

    /** Nome e dimensione di un file scelto dall'utente. */
    JSONObject fileInfo(Uri uri) throws Exception {
        // Keeps "allegato" and -1 when the provider returns no row, lacks the column or has a null
        // size. A null cursor is allowed by try-with-resources and is simply not closed.
        String name = "allegato";
        long size = -1;
        try (Cursor c = ctx.getContentResolver().query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int si = c.getColumnIndex(OpenableColumns.SIZE);
                if (ni >= 0) name = c.getString(ni);
                if (si >= 0 && !c.isNull(si)) size = c.getLong(si);
            }
        }
        return new JSONObject().put("uri", uri.toString()).put("name", name).put("size", size);
    }

    // ================================================ gli errori, in lingua ==

    /** L'errore in forma leggibile per l'utente. */
    static String friendly(Throwable e) {
        // Follows the cause chain for up to 6 levels, and the first known type decides. For
        // example, a MessagingException caused by UnknownHostException gives the "server not
        // found" text. The loop also stops when a cause is missing or points to itself. Otherwise
        // it falls back to the top exception's message, or to its class name when the message is
        // null or empty.
        Throwable c = e;
        for (int i = 0; i < 6 && c != null; i++, c = c.getCause()) {
            if (c instanceof AuthenticationFailedException) {
                return "accesso rifiutato. Controlla utente e password "
                     + "(Gmail, Yahoo e iCloud vogliono una "
                     + "\"password per le app\").";
            }
            if (c instanceof UnknownHostException) {
                return "server non trovato, o nessuna connessione a Internet.";
            }
            if (c instanceof SocketTimeoutException) {
                return "il server non risponde (timeout).";
            }
            if (c instanceof ConnectException) {
                return "connessione rifiutata: controlla server e porta.";
            }
            if (c instanceof SSLException) {
                return "errore di sicurezza SSL/TLS: controlla porta e tipo di sicurezza.";
            }
            if (c.getCause() == null || c.getCause() == c) {
                break;
            }
        }
        String m = e.getMessage();
        return m != null && !m.isEmpty() ? m : e.getClass().getSimpleName();
    }
}
