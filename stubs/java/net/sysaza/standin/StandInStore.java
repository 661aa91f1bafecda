// Stand-in for the platform's databases: every table of every model in memory, read from and written to one JSON file.
package net.sysaza.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.nwdb.nwdbimpl.Paging;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

public final class StandInStore {

    public static final String NW_ID = "nwId";
    public static final String NW_NATE_ID = "nwNateId";

    private static final StandInStore INSTANCE = new StandInStore();

    private final Map<String, List<Document>> tables = new LinkedHashMap<>();

    private StandInStore() {
    }

    public static StandInStore get() {
        return INSTANCE;
    }

    public static String newId() {
        return UUID.randomUUID().toString();
    }

    /** Replaces the whole state with the file's; a record gets an nwId and the live nate id when it has none. */
    @SuppressWarnings("unchecked")
    public synchronized void load(Path file) throws IOException {
        tables.clear();
        final Document state = Document.parse(Files.readString(file, StandardCharsets.UTF_8));
        for (Map.Entry<String, Object> entry : state.entrySet()) {
            final List<Document> records = table(entry.getKey());
            for (Document record : (List<Document>) entry.getValue()) {
                record.putIfAbsent(NW_ID, newId());
                record.putIfAbsent(NW_NATE_ID, NateRecordType.LIVE_NATE_ID);
                records.add(record);
            }
        }
    }

    public synchronized void save(Path file) throws IOException {
        Files.writeString(file, toJson(new Document(new LinkedHashMap<>(tables))) + "\n", StandardCharsets.UTF_8);
    }

    public static String toJson(Document document) {
        return document.toJson(JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).indent(true).build());
    }

    public synchronized List<String> tableNames() {
        return new ArrayList<>(tables.keySet());
    }

    /** The table's live records, in insertion order; an unknown table is created empty. */
    public synchronized List<Document> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    /** Copies of the records equal to the filter on every key, sorted ("-KEY" descending) and paged. */
    public synchronized List<Document> find(String table, Document filter, List<String> sortOrder, Paging paging) {
        final List<Document> found = new ArrayList<>();
        for (Document record : table(table)) {
            if (matches(record, filter)) {
                found.add((Document) copy(record));
            }
        }
        if (sortOrder != null) {
            Comparator<Document> order = (a, b) -> 0;
            for (String sortKey : sortOrder) {
                final String key = sortKey.startsWith("-") ? sortKey.substring(1) : sortKey;
                final Comparator<Document> byKey = (a, b) -> compare(a.get(key), b.get(key));
                order = order.thenComparing(sortKey.startsWith("-") ? byKey.reversed() : byKey);
            }
            found.sort(order);
        }
        if (paging == null) {
            return found;
        }
        final int from = Math.min(paging.getOffset(), found.size());
        return new ArrayList<>(found.subList(from, Math.min(from + paging.getLimit(), found.size())));
    }

    /** The stored record (not a copy) first equal to the filter, or null. */
    public synchronized Document findStored(String table, Document filter) {
        return table(table).stream().filter(record -> matches(record, filter)).findFirst().orElse(null);
    }

    /** Adds a copy of the record, giving it an nwId when it has none and the live nate id. */
    public synchronized Document insert(String table, Document record) {
        final Document stored = (Document) copy(record);
        stored.putIfAbsent(NW_ID, newId());
        stored.put(NW_NATE_ID, NateRecordType.LIVE_NATE_ID);
        table(table).add(stored);
        return (Document) copy(stored);
    }

    /**
     * Every record equal to the filter gets the fields: merged in patch mode, else the record's
     * fields are replaced (its nwId and nate id stay). Returns the number of records updated.
     */
    public synchronized int update(String table, Document filter, Document fields, boolean patch) {
        int count = 0;
        for (Document record : table(table)) {
            if (matches(record, filter)) {
                final Object nwId = record.get(NW_ID);
                final Object nateId = record.get(NW_NATE_ID);
                if (!patch) {
                    record.clear();
                }
                record.putAll((Document) copy(fields));
                record.put(NW_ID, nwId);
                record.put(NW_NATE_ID, nateId);
                count++;
            }
        }
        return count;
    }

    public synchronized boolean delete(String table, String nwId) {
        return table(table).removeIf(record -> Objects.equals(record.get(NW_ID), nwId));
    }

    private static boolean matches(Document record, Document filter) {
        return filter.entrySet().stream().allMatch(e -> {
            final Object value = record.get(e.getKey());
            return value instanceof Number && e.getValue() instanceof Number
                ? compare(value, e.getValue()) == 0 : Objects.equals(value, e.getValue());
        });
    }

    /** Nulls first, numbers by value, anything else by its text. */
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Number x && b instanceof Number y) {
            return Double.compare(x.doubleValue(), y.doubleValue());
        }
        return a.toString().compareTo(b.toString());
    }

    /** A deep copy of documents and lists; other values are immutable. */
    public static Object copy(Object value) {
        if (value instanceof Document document) {
            final Document copy = new Document();
            document.forEach((k, v) -> copy.put(k, copy(v)));
            return copy;
        }
        if (value instanceof List<?> list) {
            return new ArrayList<>(list.stream().map(StandInStore::copy).toList());
        }
        return value;
    }
}
