// Stand-in for the host: its search index, a Lucene index in memory of the pages and blog posts.
// Each entry holds the host's own fields (below) and the fields and text of the part's extractors;
// v2 searches are translated to Lucene queries and sorts, expanding the queries and sorts the host
// doesn't know itself.
package host;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;
import com.atlassian.confluence.plugins.index.api.IntFieldDescriptor;
import com.atlassian.confluence.plugins.index.api.LongFieldDescriptor;
import com.atlassian.confluence.plugins.index.api.TextFieldDescriptor;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.bonnie.Indexer;
import com.atlassian.confluence.search.lucene.ConfluenceIndexManager;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.v2.BooleanOperator;
import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.Range;
import com.atlassian.confluence.search.v2.SearchFieldMappings;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceDescription;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.query.BooleanQuery;
import com.atlassian.confluence.search.v2.query.ContentPermissionsQuery;
import com.atlassian.confluence.search.v2.query.ContentTypeQuery;
import com.atlassian.confluence.search.v2.query.InSpaceQuery;
import com.atlassian.confluence.search.v2.query.LongRangeQuery;
import com.atlassian.confluence.search.v2.query.MultiTextFieldQuery;
import com.atlassian.confluence.search.v2.query.TermQuery;
import com.atlassian.confluence.search.v2.query.TextFieldQuery;
import com.atlassian.confluence.search.v2.sort.FieldSort;
import com.atlassian.confluence.search.v2.sort.LowercaseFieldSort;
import com.atlassian.confluence.search.v2.sort.MultiSearchSort;
import com.atlassian.confluence.security.Permission;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.DelegatingAnalyzerWrapper;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.IntPoint;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.StoredFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermInSetQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host's own fields of each entry, all stored:
 * <ul>
 * <li>{@code handle} (exact): the content's class and id, "com.atlassian.confluence.pages.Page-123"
 * or "com.atlassian.confluence.pages.BlogPost-123";</li>
 * <li>{@code contentId} (number): the id; entries are replaced and removed by it;</li>
 * <li>{@code type} (exact): "page" or "blogpost", as {@link ContentTypeEnum} names them;</li>
 * <li>{@code spacekey} (exact); {@code title} (text) and {@code titleLowercase} (exact, lower
 * case);</li>
 * <li>{@code content} (text): the body without markup tags, then what the extractors' extractText
 * give;</li>
 * <li>{@code creatorName}, {@code lastModifierName} (exact); {@code created}, {@code modified}
 * (numbers, ms since 1970);</li>
 * <li>{@code urlPath} (exact); {@code label} (exact, one value a label); {@code macroName} (exact,
 * one value a macro in the body).</li>
 * </ul>
 * A space has an entry too, its description's: handle (…SpaceDescription-KEY), contentId (the
 * space's id negated), type "spacedescription", spacekey, the space's name as title,
 * {@code space-type} ("global" or "personal") and its description's labels.
 * Each field name keeps the kind it was first written with: exact (one term), text (words, by the
 * standard analyzer), long or int (points for ranges, and the decimal as a term for exact
 * matches). A later value of another kind is indexed as the field's kind. The first value of a field
 * in an entry is also kept for sorting, under "NAME#sort" and, lower-cased, "NAME#lc".
 */
public class Index implements SearchManager, ConfluenceIndexer, ConfluenceIndexManager, Indexer {
    public static final String HANDLE = SearchFieldMappings.HANDLE.getName();
    public static final String CONTENT_ID = "contentId";
    public static final String TYPE = "type";
    public static final String SPACE_KEY = "spacekey";
    public static final String TITLE = "title";
    public static final String SPACE_TYPE = "space-type";
    public static final String TITLE_LOWERCASE = "titleLowercase";
    public static final String CONTENT = "content";
    public static final String CREATOR = "creatorName";
    public static final String LAST_MODIFIER = "lastModifierName";
    public static final String CREATED = "created";
    public static final String MODIFIED = "modified";
    public static final String URL_PATH = "urlPath";
    public static final String LABEL = "label";
    public static final String MACRO_NAME = SearchFieldMappings.MACRO_NAME.getName();

    private static final String SORT = "#sort";
    private static final String LOWERCASE = "#lc";
    /** Sort values are cut to this length; doc values hold at most 32 KB. */
    private static final int SORT_CHARS = 200;
    /** Exact terms are cut to this length; a term holds at most 32 KB. */
    private static final int TERM_CHARS = 8000;
    private static final Pattern TAG = Pattern.compile("<[^>]*>");
    private static final Pattern STORAGE_MACRO = Pattern.compile("<ac:(?:structured-)?macro\\b[^>]*?\\bac:name=\"([^\"]+)\"");
    private static final Pattern SYNTAX = Pattern.compile("[+\\-!(){}\\[\\]^\"~*?:\\\\/&|]|\\b(?:AND|OR|NOT|TO)\\b");
    private static final Pattern WIKI_MACRO = Pattern.compile("\\{([A-Za-z][\\w-]*)(?::[^}]*)?\\}");

    /** How a field's values are indexed. */
    private enum Kind { EXACT, TEXT, LONG, INT }

    private final Host host;
    private final List<Extractor2> extractors = new CopyOnWriteArrayList<>();
    private final Map<String, Kind> kinds = new ConcurrentHashMap<>();
    private final Analyzer textAnalyzer = new StandardAnalyzer();
    private final Analyzer exactAnalyzer = new Analyzer() {
        @Override
        protected TokenStreamComponents createComponents(String fieldName) {
            return new TokenStreamComponents(new WholeValueTokenizer());
        }
    };
    /** Text fields are split into words; every other field is one term, as written. */
    private final Analyzer analyzer = new DelegatingAnalyzerWrapper(Analyzer.PER_FIELD_REUSE_STRATEGY) {
        @Override
        protected Analyzer getWrappedAnalyzer(String fieldName) {
            return kinds.get(fieldName) == Kind.TEXT ? textAnalyzer : exactAnalyzer;
        }
    };
    private final IndexWriter writer;

    public Index(Host host) {
        this.host = host;
        for (String name : new String[] {HANDLE, TYPE, SPACE_KEY, SPACE_TYPE, TITLE_LOWERCASE, CREATOR, LAST_MODIFIER, URL_PATH, LABEL, MACRO_NAME}) {
            kinds.put(name, Kind.EXACT);
        }
        kinds.put(TITLE, Kind.TEXT);
        kinds.put(CONTENT, Kind.TEXT);
        kinds.put(CONTENT_ID, Kind.LONG);
        kinds.put(CREATED, Kind.LONG);
        kinds.put(MODIFIED, Kind.LONG);
        try {
            writer = new IndexWriter(new ByteBuffersDirectory(), new IndexWriterConfig(analyzer));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** An extractor of the part's descriptor (an extractor2 module), asked for every entry from now on. */
    public void addExtractor(Extractor2 extractor) { extractors.add(extractor); }

    public List<Extractor2> getExtractors() { return Collections.unmodifiableList(extractors); }

    /**
     * Brings the entry of a page or blog post up to date, or removes it when the content is gone.
     * A comment brings its page's entry up to date: comments have no entry of their own.
     */
    @Override
    public synchronized void reIndex(ContentEntityObject content) {
        if (content instanceof Comment) {
            reIndex(((Comment) content).getOwner());
            return;
        }
        if (content instanceof SpaceDescription) {
            reIndex(((SpaceDescription) content).getSpace());
            return;
        }
        if (!(content instanceof AbstractPage)) return;
        try {
            writer.deleteDocuments(idTerm(content.getId()));
            if (host.pages.getById(content.getId()) != null) writer.addDocument(document((AbstractPage) content));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void index(ContentEntityObject content) { reIndex(content); }

    /** Takes the entry of removed content out of the index. */
    public synchronized void unIndex(ContentEntityObject content) {
        if (content == null) return;
        try {
            writer.deleteDocuments(idTerm(content.getId()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Rebuilds the whole index from the host's pages and blog posts. */
    @Override
    public synchronized void reIndex() {
        try {
            writer.deleteAll();
            for (ContentEntityObject content : host.pages.getAll()) {
                if (content instanceof AbstractPage) writer.addDocument(document((AbstractPage) content));
            }
            for (Space space : host.spaces.getAllSpaces()) writer.addDocument(document(space));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Term idTerm(long id) { return new Term(CONTENT_ID, Long.toString(id)); }

    /** Brings the entry of a space (its description's) up to date, or removes it when the space is gone. */
    public synchronized void reIndex(Space space) {
        try {
            writer.deleteDocuments(idTerm(-space.getId()));
            if (host.spaces.getSpace(space.getKey()) == space) writer.addDocument(document(space));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A space's entry, its description's: the space's key, name (title), type (space-type) and labels; its contentId is the space's id negated. */
    private Document document(Space space) {
        Document doc = new Document();
        Set<String> sortKept = new HashSet<>();
        SpaceDescription description = space.getDescriptionIfMade();
        add(doc, sortKept, HANDLE, Kind.EXACT, SpaceDescription.class.getName() + "-" + space.getKey(), true);
        add(doc, sortKept, CONTENT_ID, Kind.LONG, Long.toString(-space.getId()), true);
        add(doc, sortKept, TYPE, Kind.EXACT, "spacedescription", true);
        add(doc, sortKept, SPACE_KEY, Kind.EXACT, space.getKey(), true);
        add(doc, sortKept, TITLE, Kind.TEXT, space.getName(), true);
        add(doc, sortKept, TITLE_LOWERCASE, Kind.EXACT, space.getName() == null ? "" : space.getName().toLowerCase(Locale.ROOT), true);
        add(doc, sortKept, SPACE_TYPE, Kind.EXACT, space.isPersonal() ? "personal" : "global", true);
        if (description != null) for (Label label : description.getLabels()) add(doc, sortKept, LABEL, Kind.EXACT, label.getName(), true);
        return doc;
    }

    private Document document(AbstractPage page) {
        Document doc = new Document();
        Set<String> sortKept = new HashSet<>();
        String type = page instanceof BlogPost ? BlogPost.class.getName() : page instanceof Page ? Page.class.getName() : page.getClass().getName();
        add(doc, sortKept, HANDLE, Kind.EXACT, type + "-" + page.getId(), true);
        add(doc, sortKept, CONTENT_ID, Kind.LONG, Long.toString(page.getId()), true);
        add(doc, sortKept, TYPE, Kind.EXACT, page.getType(), true);
        add(doc, sortKept, SPACE_KEY, Kind.EXACT, page.getSpaceKey(), true);
        add(doc, sortKept, TITLE, Kind.TEXT, page.getTitle(), true);
        add(doc, sortKept, TITLE_LOWERCASE, Kind.EXACT, page.getTitle() == null ? "" : page.getTitle().toLowerCase(Locale.ROOT), true);
        add(doc, sortKept, CREATOR, Kind.EXACT, page.getCreatorName(), true);
        add(doc, sortKept, LAST_MODIFIER, Kind.EXACT, page.getLastModifierName(), true);
        if (page.getCreationDate() != null) add(doc, sortKept, CREATED, Kind.LONG, Long.toString(page.getCreationDate().getTime()), true);
        if (page.getLastModificationDate() != null) add(doc, sortKept, MODIFIED, Kind.LONG, Long.toString(page.getLastModificationDate().getTime()), true);
        add(doc, sortKept, URL_PATH, Kind.EXACT, page.getUrlPath(), true);
        for (Label label : page.getLabels()) add(doc, sortKept, LABEL, Kind.EXACT, label.getName(), true);
        String body = page.getBodyAsString() == null ? "" : page.getBodyAsString();
        for (String macro : macroNames(body)) add(doc, sortKept, MACRO_NAME, Kind.EXACT, macro, true);

        StringBuilder text = new StringBuilder(TAG.matcher(body).replaceAll(" ").replaceAll("\\s+", " ").trim());
        for (Extractor2 extractor : extractors) {
            try {
                StringBuilder extra = extractor.extractText(page);
                if (extra != null && extra.length() > 0) text.append(' ').append(extra);
                Collection<FieldDescriptor> fields = extractor.extractFields(page);
                if (fields == null) continue;
                for (FieldDescriptor field : fields) {
                    add(doc, sortKept, field.getName(), kindOf(field), field.getValue(), field.getStore() != FieldDescriptor.Store.NO);
                }
            } catch (RuntimeException e) {
                Console.warn("extractor " + extractor.getClass().getName() + " failed on " + page, e);
            }
        }
        add(doc, sortKept, CONTENT, Kind.TEXT, text.toString(), true);
        return doc;
    }

    private static Kind kindOf(FieldDescriptor field) {
        if (field instanceof LongFieldDescriptor) return Kind.LONG;
        if (field instanceof IntFieldDescriptor) return Kind.INT;
        if (field instanceof TextFieldDescriptor) return Kind.TEXT;
        return Kind.EXACT;
    }

    private static Set<String> macroNames(String body) {
        Set<String> names = new LinkedHashSet<>();
        for (Matcher m = STORAGE_MACRO.matcher(body); m.find(); ) names.add(m.group(1));
        for (Matcher m = WIKI_MACRO.matcher(body); m.find(); ) names.add(m.group(1));
        return names;
    }

    /** Adds one value of a field, as the kind the field has had since it was first written. */
    private void add(Document doc, Set<String> sortKept, String name, Kind written, String value, boolean store) {
        if (name == null) return;
        Kind kind = kinds.computeIfAbsent(name, n -> written);
        if (value == null) value = "";
        if (kind == Kind.LONG || kind == Kind.INT) {
            long number;
            try {
                number = Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                Console.warn("index field " + name + " holds numbers; \"" + value + "\" is left out");
                return;
            }
            if (kind == Kind.INT && (number < Integer.MIN_VALUE || number > Integer.MAX_VALUE)) {
                Console.warn("index field " + name + " holds ints; " + number + " is left out");
                return;
            }
            doc.add(kind == Kind.INT ? new IntPoint(name, (int) number) : new LongPoint(name, number));
            doc.add(new StringField(name, Long.toString(number), Field.Store.NO));
            if (store) doc.add(new StoredField(name, Long.toString(number)));
            if (sortKept.add(name)) doc.add(new NumericDocValuesField(name + SORT, number));
            return;
        }
        if (kind == Kind.TEXT) {
            doc.add(new TextField(name, value, store ? Field.Store.YES : Field.Store.NO));
        } else {
            doc.add(new StringField(name, cut(value, TERM_CHARS), Field.Store.NO));
            if (store) doc.add(new StoredField(name, value));
        }
        if (sortKept.add(name)) {
            doc.add(new SortedDocValuesField(name + SORT, new BytesRef(cut(value, SORT_CHARS))));
            doc.add(new SortedDocValuesField(name + LOWERCASE, new BytesRef(cut(value, SORT_CHARS).toLowerCase(Locale.ROOT))));
        }
    }

    private static String cut(String value, int chars) {
        if (value.length() <= chars) return value;
        int end = Character.isHighSurrogate(value.charAt(chars - 1)) ? chars - 1 : chars;
        return value.substring(0, end);
    }

    // ---- searching

    @Override
    public synchronized SearchResults search(ContentSearch search) throws InvalidSearchException {
        Query query = translate(search.getQuery());
        if (query == null) query = new MatchAllDocsQuery();
        List<SortField> sortFields = new ArrayList<>();
        addSort(search.getSort(), sortFields, 0);
        try (DirectoryReader reader = DirectoryReader.open(writer)) {
            IndexSearcher searcher = new IndexSearcher(reader);
            int all = Math.max(1, reader.numDocs());
            TopDocs top;
            if (sortFields.isEmpty()) {
                top = searcher.search(query, all);
            } else {
                sortFields.add(new SortField(CONTENT_ID + SORT, SortField.Type.LONG));
                top = searcher.search(query, all, new Sort(sortFields.toArray(new SortField[0])));
            }
            StoredFields stored = searcher.storedFields();
            List<SearchResult> hits = new ArrayList<>();
            for (ScoreDoc hit : top.scoreDocs) {
                Hit found = new Hit(stored.document(hit.doc));
                if (search.getSearchFilter() == null || search.getSearchFilter().accepts(found)) hits.add(found);
            }
            int total = hits.size();
            int from = Math.min(Math.max(0, search.getStartOffset()), total);
            int to = (int) Math.min((long) from + Math.max(0, search.getLimit()), total);
            return new SearchResults(hits.subList(from, to), total);
        } catch (IOException e) {
            throw new InvalidSearchException("The index could not be read: " + e.getMessage(), e);
        }
    }

    /** The content a hit stands for, or null when it is gone. */
    public Object entity(SearchResult hit) {
        String handle = hit.getHandle();
        if (handle != null && handle.startsWith(SpaceDescription.class.getName() + "-")) {
            Space space = host.spaces.getSpace(handle.substring(handle.lastIndexOf('-') + 1));
            return space == null ? null : space.getDescription();
        }
        return handle == null ? null : host.pages.getById(Long.parseLong(handle.substring(handle.lastIndexOf('-') + 1)));
    }

    @Override
    public List convertToEntities(SearchResults results, boolean checkForNulls) {
        List<Object> entities = new ArrayList<>();
        for (SearchResult hit : results) {
            Object entity = entity(hit);
            if (entity != null || !checkForNulls) entities.add(entity);
        }
        return entities;
    }

    /** Expands a query until it is one the host knows; null stands for no condition. */
    private static SearchQuery expand(SearchQuery query) {
        for (int i = 0; query != null && i < 50 && !isPrimitive(query); i++) {
            SearchQuery expanded = query.expand();
            if (expanded == query) break;
            query = expanded;
        }
        return query;
    }

    private static boolean isPrimitive(SearchQuery query) {
        return query instanceof BooleanQuery || query instanceof TermQuery || query instanceof TextFieldQuery
                || query instanceof MultiTextFieldQuery || query instanceof LongRangeQuery || query instanceof InSpaceQuery
                || query instanceof ContentTypeQuery || query instanceof ContentPermissionsQuery;
    }

    /** The Lucene query, or null when the query sets no condition (it expanded to nothing). */
    private Query translate(SearchQuery original) throws InvalidSearchException {
        SearchQuery query = expand(original);
        if (query == null) return null;
        if (query instanceof BooleanQuery) return translateBoolean((BooleanQuery) query);
        if (query instanceof TermQuery) {
            TermQuery term = (TermQuery) query;
            return new org.apache.lucene.search.TermQuery(new Term(term.getFieldName(), term.getValue() == null ? "" : term.getValue()));
        }
        if (query instanceof TextFieldQuery) {
            TextFieldQuery text = (TextFieldQuery) query;
            return parse(Collections.singleton(text.getFieldName()), text.getRawQuery(), text.getOperator());
        }
        if (query instanceof MultiTextFieldQuery) {
            MultiTextFieldQuery text = (MultiTextFieldQuery) query;
            return parse(text.getFields(), text.getQuery(), text.getOperator());
        }
        if (query instanceof LongRangeQuery) {
            LongRangeQuery range = (LongRangeQuery) query;
            Range<Long> r = range.getRange();
            return r == null ? null : numericRange(range.getFieldName(), r.getFrom(), r.getTo(), r.isIncludeFrom(), r.isIncludeTo());
        }
        if (query instanceof InSpaceQuery) return anyTerm(SPACE_KEY, ((InSpaceQuery) query).getSpaceKeys());
        if (query instanceof ContentTypeQuery) {
            List<String> types = new ArrayList<>();
            for (ContentTypeEnum type : ((ContentTypeQuery) query).getContentTypes()) types.add(type.getRepresentation());
            return anyTerm(TYPE, types);
        }
        if (query instanceof ContentPermissionsQuery) return viewable((ContentPermissionsQuery) query);
        throw new InvalidSearchException("The host can't run search query '" + query.getKey() + "' "
                + query.getParameters() + " (" + query.getClass().getName() + ")");
    }

    /**
     * All the must queries and filters match, at least one should query when there are any, and no
     * must-not query. With only must-not queries everything else matches; with nothing at all,
     * nothing matches.
     */
    private Query translateBoolean(BooleanQuery query) throws InvalidSearchException {
        org.apache.lucene.search.BooleanQuery.Builder builder = new org.apache.lucene.search.BooleanQuery.Builder();
        boolean required = false;
        for (Query q : translateAll(query.getMustQueries())) {
            builder.add(q, Occur.MUST);
            required = true;
        }
        for (Query q : translateAll(query.getFilters())) {
            builder.add(q, Occur.FILTER);
            required = true;
        }
        List<Query> should = translateAll(query.getShouldQueries());
        if (!should.isEmpty()) {
            org.apache.lucene.search.BooleanQuery.Builder any = new org.apache.lucene.search.BooleanQuery.Builder();
            for (Query q : should) any.add(q, Occur.SHOULD);
            builder.add(any.build(), Occur.MUST);
            required = true;
        }
        List<Query> mustNot = translateAll(query.getMustNotQueries());
        for (Query q : mustNot) builder.add(q, Occur.MUST_NOT);
        if (!required && !mustNot.isEmpty()) builder.add(new MatchAllDocsQuery(), Occur.MUST);
        if (!required && mustNot.isEmpty()) {
            // Clauses that all expanded to nothing set no condition; no clauses at all match nothing.
            boolean hadClauses = !query.getMustQueries().isEmpty() || !query.getFilters().isEmpty()
                    || !query.getShouldQueries().isEmpty() || !query.getMustNotQueries().isEmpty();
            return hadClauses ? null : new MatchNoDocsQuery("empty boolean query");
        }
        return builder.build();
    }

    private List<Query> translateAll(List<SearchQuery> queries) throws InvalidSearchException {
        List<Query> translated = new ArrayList<>();
        for (SearchQuery query : queries) {
            Query q = translate(query);
            if (q != null) translated.add(q);
        }
        return translated;
    }

    private static Query anyTerm(String field, Collection<String> values) {
        if (values.isEmpty()) return new MatchNoDocsQuery("no " + field + " given");
        List<BytesRef> terms = new ArrayList<>();
        for (String value : values) terms.add(new BytesRef(value == null ? "" : value));
        return new TermInSetQuery(field, terms);
    }

    /** The entries of the content the user may view; the user's groups come from the host's users. */
    private Query viewable(ContentPermissionsQuery query) {
        List<BytesRef> ids = new ArrayList<>();
        for (ContentEntityObject content : host.pages.getAll()) {
            if (content instanceof AbstractPage && host.permissions.hasPermission(query.getUser(), Permission.VIEW, content)) {
                ids.add(new BytesRef(Long.toString(content.getId())));
            }
        }
        return ids.isEmpty() ? new MatchNoDocsQuery("nothing viewable") : new TermInSetQuery(CONTENT_ID, ids);
    }

    /**
     * A range over a number field; over an exact or text field the bounds are compared as text
     * (right for numbers of one length, such as yyyyMMddHHmm dates).
     */
    private Query numericRange(String field, Long from, Long to, boolean includeFrom, boolean includeTo) {
        Kind kind = kinds.get(field);
        if (kind == Kind.EXACT || kind == Kind.TEXT) {
            return TermRangeQuery.newStringRange(field, from == null ? null : from.toString(), to == null ? null : to.toString(),
                    includeFrom || from == null, includeTo || to == null);
        }
        long low = from == null ? Long.MIN_VALUE : from;
        long high = to == null ? Long.MAX_VALUE : to;
        if (from != null && !includeFrom) {
            if (low == Long.MAX_VALUE) return new MatchNoDocsQuery("empty range");
            low++;
        }
        if (to != null && !includeTo) {
            if (high == Long.MIN_VALUE) return new MatchNoDocsQuery("empty range");
            high--;
        }
        if (low > high) return new MatchNoDocsQuery("empty range");
        if (kind == Kind.INT) {
            if (low > Integer.MAX_VALUE || high < Integer.MIN_VALUE) return new MatchNoDocsQuery("range outside ints");
            return IntPoint.newRangeQuery(field, (int) Math.max(low, Integer.MIN_VALUE), (int) Math.min(high, Integer.MAX_VALUE));
        }
        return LongPoint.newRangeQuery(field, low, high);
    }

    /**
     * Parses a text query in Lucene's query syntax ("word", "word*", "field:word", "[a TO b]",
     * "(a OR b)") over the fields; words without a field go to any of them. Text that isn't valid
     * syntax is searched for as its plain words. No fields and no "field:" words match nothing.
     */
    private Query parse(Collection<String> fields, String text, BooleanOperator operator) throws InvalidSearchException {
        if (text == null || text.trim().isEmpty()) return new MatchNoDocsQuery("no text");
        try {
            return parser(fields, operator).parse(text);
        } catch (ParseException e) {
            // Query syntax characters become spaces; a trailing "*" stays a prefix search.
            String plain = text.trim();
            int stars = plain.length();
            while (stars > 0 && plain.charAt(stars - 1) == '*') stars--;
            String words = SYNTAX.matcher(plain.substring(0, stars)).replaceAll(" ").trim();
            if (words.isEmpty()) return new MatchNoDocsQuery("no words");
            try {
                return parser(fields, operator).parse(words + (stars < plain.length() ? "*" : ""));
            } catch (ParseException again) {
                throw new InvalidSearchException("Can't parse the search text '" + text + "': " + e.getMessage(), e);
            }
        }
    }

    private QueryParser parser(Collection<String> fields, BooleanOperator operator) {
        QueryParser parser = new MultiFieldQueryParser(fields.toArray(new String[0]), analyzer) {
            @Override
            protected Query newRangeQuery(String field, String part1, String part2, boolean startInclusive, boolean endInclusive) {
                Kind kind = kinds.get(field);
                if (kind == Kind.LONG || kind == Kind.INT) {
                    try {
                        return numericRange(field, bound(part1), bound(part2), startInclusive, endInclusive);
                    } catch (NumberFormatException e) {
                        // not numbers: compared as text below
                    }
                }
                return super.newRangeQuery(field, part1, part2, startInclusive, endInclusive);
            }
        };
        parser.setDefaultOperator(operator == BooleanOperator.OR ? QueryParser.Operator.OR : QueryParser.Operator.AND);
        parser.setAllowLeadingWildcard(true);
        // The words of an OR query are each an alternative, also in an exact field ("DOC ENG": either key).
        parser.setSplitOnWhitespace(operator == BooleanOperator.OR);
        return parser;
    }

    private static Long bound(String part) {
        return part == null || part.equals("*") ? null : Long.valueOf(part.trim());
    }

    /** Expands a sort until it is one the host knows. */
    private static SearchSort expand(SearchSort sort) {
        for (int i = 0; sort != null && i < 50 && !(sort instanceof FieldSort) && !(sort instanceof MultiSearchSort); i++) {
            SearchSort expanded = sort.expand();
            if (expanded == sort) break;
            sort = expanded;
        }
        return sort;
    }

    /**
     * Number fields sort as numbers, other fields by their first value as text; a lower-case sort
     * of a text field compares the lower-cased value. Entries without the field sort as 0 or "".
     */
    private void addSort(SearchSort original, List<SortField> sortFields, int depth) throws InvalidSearchException {
        SearchSort sort = expand(original);
        if (sort == null) return;
        if (sort instanceof MultiSearchSort && depth < 50) {
            for (SearchSort part : ((MultiSearchSort) sort).getSearchSorts()) addSort(part, sortFields, depth + 1);
            return;
        }
        if (!(sort instanceof FieldSort)) {
            throw new InvalidSearchException("The host can't sort by '" + sort.getKey() + "' (" + sort.getClass().getName() + ")");
        }
        FieldSort fieldSort = (FieldSort) sort;
        String field = fieldSort.getFieldName();
        boolean reverse = fieldSort.getOrder() == SearchSort.Order.DESCENDING;
        Kind kind = kinds.get(field);
        if (kind == Kind.LONG) {
            sortFields.add(new SortField(field + SORT, SortField.Type.LONG, reverse));
        } else if (kind == Kind.INT) {
            sortFields.add(new SortField(field + SORT, SortField.Type.INT, reverse));
        } else {
            sortFields.add(new SortField(field + (sort instanceof LowercaseFieldSort ? LOWERCASE : SORT), SortField.Type.STRING, reverse));
        }
    }

    // ---- showing

    /** Every entry with its stored fields, by content id, for the console's "show index". */
    public synchronized String dump() {
        try (DirectoryReader reader = DirectoryReader.open(writer)) {
            Map<Long, Document> docs = new TreeMap<>();
            for (LeafReaderContext leaf : reader.leaves()) {
                LeafReader leafReader = leaf.reader();
                Bits live = leafReader.getLiveDocs();
                StoredFields stored = leafReader.storedFields();
                for (int i = 0; i < leafReader.maxDoc(); i++) {
                    if (live != null && !live.get(i)) continue;
                    Document doc = stored.document(i);
                    docs.put(Long.parseLong(doc.get(CONTENT_ID)), doc);
                }
            }
            StringBuilder out = new StringBuilder();
            out.append(docs.size()).append(docs.size() == 1 ? " entry" : " entries").append(" in the index");
            for (Document doc : docs.values()) {
                out.append('\n').append(doc.get(HANDLE));
                for (IndexableField field : doc.getFields()) {
                    if (field.name().equals(HANDLE)) continue;
                    String value = field.stringValue() == null ? "" : field.stringValue().replaceAll("\\s+", " ");
                    if (value.length() > 100) value = value.substring(0, 100) + "...";
                    out.append("\n    ").append(field.name()).append(" = ").append(value);
                }
            }
            return out.toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** One hit, read from the stored fields of its entry. */
    private static final class Hit implements SearchResult {
        private final Map<String, List<String>> fields = new LinkedHashMap<>();

        Hit(Document doc) {
            for (IndexableField field : doc.getFields()) {
                if (field.stringValue() != null) fields.computeIfAbsent(field.name(), n -> new ArrayList<>()).add(field.stringValue());
            }
        }

        @Override
        public String getHandle() { return getField(HANDLE); }

        @Override
        public Map<String, String> getExtraFields() {
            Map<String, String> extra = new LinkedHashMap<>();
            fields.forEach((name, values) -> extra.put(name, values.get(0)));
            return extra;
        }

        @Override
        public String getDisplayTitle() { return getField(TITLE); }

        @Override
        public String getCreator() {
            String creator = getField(CREATOR);
            return creator == null || creator.isEmpty() ? null : creator;
        }

        @Override
        public Date getCreationDate() { return date(CREATED); }

        @Override
        public Date getLastModificationDate() { return date(MODIFIED); }

        private Date date(String field) {
            String ms = getField(field);
            return ms == null ? null : new Date(Long.parseLong(ms));
        }

        @Override
        public String getField(String fieldName) {
            List<String> values = fields.get(fieldName);
            return values == null ? null : values.get(0);
        }

        @Override
        public Set<String> getFieldValues(String fieldName) {
            List<String> values = fields.get(fieldName);
            return values == null ? Collections.emptySet() : new LinkedHashSet<>(values);
        }

        /** The first of the fields that the entry has, as the host's hits read their stored fields. */
        protected String getStringResult(String[] fieldNames) {
            for (String name : fieldNames) {
                if (getField(name) != null) return getField(name);
            }
            return null;
        }

        @Override
        public String toString() { return getHandle() + " " + getDisplayTitle(); }
    }

    /** Gives the whole value as one term, as written. */
    private static final class WholeValueTokenizer extends Tokenizer {
        private final CharTermAttribute term = addAttribute(CharTermAttribute.class);
        private final OffsetAttribute offset = addAttribute(OffsetAttribute.class);
        private boolean done;

        @Override
        public boolean incrementToken() throws IOException {
            if (done) return false;
            clearAttributes();
            done = true;
            char[] buffer = new char[256];
            int length = 0;
            for (int n; (n = input.read(buffer)) != -1; length += n) term.append(new String(buffer, 0, n));
            offset.setOffset(correctOffset(0), correctOffset(length));
            return true;
        }

        @Override
        public void end() throws IOException {
            super.end();
            int end = correctOffset(term.length());
            offset.setOffset(end, end);
        }

        @Override
        public void reset() throws IOException {
            super.reset();
            done = false;
        }
    }
}
