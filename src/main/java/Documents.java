import java.util.Set;
import java.util.TreeSet;

/**
 * Record of the documents that have been printed: what each one is, how many
 * copies were printed and how many are allowed. Kept in a properties file.
 */
final class Documents {
    /** Share of words alike at which a print counts as the same draft. */
    static final double SAME_TEXT = 0.75;
    /** Lower share at which the page's layout must be tested to be sure. */
    static final double MAYBE_SAME_TEXT = 0.50;

    /** One document the machine knows about. */
    static final class Doc {
        final int no;
        String type = "OTHER", id = "", label = "", firstName = "", fingerprint = "";
        Set<String> tokens = new TreeSet<>();
        int copies;
        /** Per-document override of the allowance; null uses the default. */
        Integer allowed;
        long first, last;
        Doc(int no) { this.no = no; }
        /** What to show for this document. */
        String title() { return type.equals("OTHER") ? label : type + " " + label; }
    }

    /** The decision for one print: the document it belongs to (new or old),
     *  whether the match is sure, and the reason. */
    record Match(Doc doc, boolean certain, String reason) {}

    /**
     * The field is volatile because allowed() reads it without taking the lock.
     */
    volatile int defaultAllowed = 2;
    final java.nio.file.Path file;
    /**
     * A sorted map keeps iteration in ascending document number and lets reads proceed without the
     * lock.
     */
    final java.util.Map<Integer, Doc> docs = new java.util.concurrent.ConcurrentSkipListMap<>();
    int next;

    Documents(java.nio.file.Path file) throws java.io.IOException {
        this.file = file;
        // With no file, the record starts empty, with an allowance of 2 and numbering from 1.
        if (!java.nio.file.Files.exists(file)) return;
        var props = new java.util.Properties();
        try (var r = java.nio.file.Files.newBufferedReader(file, java.nio.charset.StandardCharsets.UTF_8)) {
            props.load(r);
        }
        defaultAllowed = Integer.parseInt(props.getProperty("default", "2").strip());
        next = Integer.parseInt(props.getProperty("next", "0").strip());
        for (String key : props.stringPropertyNames()) {
            // Only a ".type" key starts a document, so an entry with no type line is not loaded.
            if (!key.matches("doc\\.\\d+\\.type")) continue;
            int no = Integer.parseInt(key.split("\\.")[1]);
            String p = "doc." + no + ".";
            var d = new Doc(no);
            d.type = props.getProperty(p + "type", "OTHER");
            d.id = props.getProperty(p + "id", "");
            d.label = props.getProperty(p + "label", "");
            d.firstName = props.getProperty(p + "firstName", "");
            d.fingerprint = props.getProperty(p + "fingerprint", "");
            String tk = props.getProperty(p + "tokens", "").strip();
            // Skipping the split on an empty value avoids a set holding one empty token. Tokens
            // are joined with single spaces on save, so a token that contains a space does not
            // come back the same.
            if (!tk.isEmpty()) d.tokens = new TreeSet<>(java.util.Arrays.asList(tk.split(" ")));
            d.copies = Integer.parseInt(props.getProperty(p + "copies", "0"));
            String allowed = props.getProperty(p + "allowed", "").strip();
            d.allowed = allowed.isEmpty() ? null : Integer.valueOf(allowed);
            d.first = Long.parseLong(props.getProperty(p + "first", "0"));
            d.last = Long.parseLong(props.getProperty(p + "last", "0"));
            docs.put(no, d);
            // Keeps numbers from being reused even when the stored counter is behind. For example,
            // with "next" at 3 and a doc.7 entry present, next becomes 7 and the next new document
            // gets 8.
            next = Math.max(next, no);
        }
    }

    synchronized void save() throws java.io.IOException {
        var props = new java.util.Properties();
        props.setProperty("default", Integer.toString(defaultAllowed));
        props.setProperty("next", Integer.toString(next));
        for (Doc d : docs.values()) {
            String p = "doc." + d.no + ".";
            props.setProperty(p + "type", d.type);
            props.setProperty(p + "id", d.id);
            props.setProperty(p + "label", d.label);
            props.setProperty(p + "firstName", d.firstName);
            props.setProperty(p + "fingerprint", d.fingerprint);
            props.setProperty(p + "tokens", String.join(" ", d.tokens));
            props.setProperty(p + "copies", Integer.toString(d.copies));
            props.setProperty(p + "allowed", d.allowed == null ? "" : d.allowed.toString());
            props.setProperty(p + "first", Long.toString(d.first));
            props.setProperty(p + "last", Long.toString(d.last));
        }
        // The temp file is made beside the target so the atomic move stays on one file system and
        // readers never see a half-written file.
        var tmp = java.nio.file.Files.createTempFile(file.getParent(), "documents-", ".part");
        try {
            try (var w = java.nio.file.Files.newBufferedWriter(tmp, java.nio.charset.StandardCharsets.UTF_8)) {
                props.store(w, "PrintGate documents (managed from Admin)");
            }
            java.nio.file.Files.move(tmp, file, java.nio.file.StandardCopyOption.ATOMIC_MOVE,
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temp file is gone, so this only removes a partial file
            // left by a failed write.
            java.nio.file.Files.deleteIfExists(tmp);
        }
    }

    int allowed(Doc d) {
        return d.allowed != null ? d.allowed : defaultAllowed;
    }

    /** Matches one print against the record and, if it is a document never seen
     *  before, adds it so the next printing is recognised. A match by text only
     *  is sure when the text is nearly identical or the pages also look alike. */
    synchronized Match match(Identify.Result est, String fingerprint, String firstName, long ts)
            throws java.io.IOException {
        if (est.id() != null) {
            for (Doc d : docs.values())
                if (d.id.equals(est.id()) && d.type.equals(est.type()))
                    return new Match(d, true, "Recognized: " + est.type() + " " + est.display().strip());
            return new Match(create(est, fingerprint, firstName, ts, est.display().strip()), true,
                    "Recognized: " + est.type() + " " + est.display().strip() + " (first time)");
        }
        // With fewer than 6 tokens no document is ever created. If several documents have alike
        // pages, the last one in number order, the highest, is suggested.
        if (est.tokens().size() < Identify.MIN_TOKENS) {
            // Too little readable text: at most a document whose pages look alike
            // is suggested, and the match is never sure.
            Doc exact = null;
            for (Doc x : docs.values())
                if (Pdl.samePages(fingerprint, x.fingerprint)) exact = x;
            return new Match(exact, false, exact == null
                    ? "there is not enough readable text on the page"
                    : "the page looks like document #" + exact.no + " " + exact.title()
                            + ", but there is not enough text to be sure");
        }
        // Find the most similar document among those known by their text, then judge
        // it by how much of that text both prints have in common.
        Doc best = null;
        double bestSim = 0;
        for (Doc d : docs.values()) {
            // Documents known by an id are matched only by id and type, never by text.
            if (!d.id.isEmpty()) continue;
            double s = Identify.similarity(est.tokens(), d.tokens);
            // The comparison is strict, so on a tie the lowest-numbered document wins and a
            // similarity of 0 never selects one.
            if (s > bestSim) { bestSim = s; best = d; }
        }
        if (best != null && bestSim >= SAME_TEXT)
            return new Match(best, true, String.format(java.util.Locale.ROOT,
                    "Recognized by the text on the page (same as document #%d)", best.no));
        if (best != null && bestSim >= MAYBE_SAME_TEXT) {
            if (Pdl.samePages(fingerprint, best.fingerprint))
                return new Match(best, true, String.format(java.util.Locale.ROOT,
                        "Recognized by the text and the look of the page (same as document #%d)", best.no));
            return new Match(best, false, String.format(java.util.Locale.ROOT,
                    "the text is partly like document #%d %s", best.no, best.title()));
        }
        // The print's first name becomes the label; create turns an empty one into "Untitled".
        return new Match(create(est, fingerprint, firstName, ts, firstName), true,
                "Recognized by the text on the page (first time)");
    }

    /** Records a document the machine has not seen, under the given label. */
    Doc create(Identify.Result est, String fingerprint, String firstName, long first, String label)
            throws java.io.IOException {
        // Numbering is pre-incremented, so with next at 0 the first document is #1.
        var d = new Doc(++next);
        d.type = est.id() != null ? est.type() : "OTHER";
        d.id = est.id() != null ? est.id() : "";
        d.label = label.isEmpty() ? "Untitled" : label;
        d.firstName = firstName;
        d.fingerprint = fingerprint;
        d.tokens = est.id() != null ? new TreeSet<>() : new TreeSet<>(est.tokens());
        d.first = first;
        docs.put(d.no, d);
        save();
        return d;
    }

    /** Counts copies against a document and records the time. */
    synchronized void reserve(Doc d, int copies, long ts) throws java.io.IOException {
        d.copies += copies;
        d.last = ts;
        save();
    }

    /** Gives copies back to a document. */
    synchronized void unreserve(int no, int copies) throws java.io.IOException {
        Doc d = docs.get(no);
        if (d == null) return;
        // Copies are floored at zero, so giving back more than was counted never makes them
        // negative.
        d.copies = Math.max(0, d.copies - copies);
        save();
    }

    synchronized void setAllowances(String body) throws PrintGate.Rej, java.io.IOException {
        int def = defaultAllowed;
        var allowances = new java.util.HashMap<Integer, Integer>();
        var clear = new java.util.HashSet<Integer>();
        // Every line is checked before anything changes, so a rejected body leaves all allowances
        // as they were.
        for (String line : body.split("\n")) {
            if (line.isBlank()) continue;
            // The -1 limit keeps a trailing empty field, so "5\t" has two fields and clears the
            // override of #5.
            String[] f = line.split("\t", -1);
            if (f.length != 2) throw new PrintGate.Rej(400, "Invalid allowances");
            String key = f[0].strip();
            String val = f[1].strip();
            Integer n = null;
            if (!val.isEmpty()) {
                try {
                    n = Integer.parseInt(val);
                } catch (NumberFormatException e) {
                    throw new PrintGate.Rej(400, "Copies must be whole numbers");
                }
                if (n < 0 || n > 10000)
                    throw new PrintGate.Rej(400, "Copies must be 0 to 10000");
            }
            if (key.equals("default")) {
                if (n == null) throw new PrintGate.Rej(400, "The default cannot be empty");
                def = n;
            } else if (key.matches("\\d{1,9}") && docs.containsKey(Integer.parseInt(key))) {
                if (n == null) clear.add(Integer.parseInt(key));
                else allowances.put(Integer.parseInt(key), n);
            } else throw new PrintGate.Rej(400, "Unknown document " + key);
        }
        defaultAllowed = def;
        allowances.forEach((no, n) -> docs.get(no).allowed = n);
        // Clearing runs after setting, so a number given both a value and an empty value ends up
        // with no override.
        clear.forEach(no -> docs.get(no).allowed = null);
        save();
    }
}
