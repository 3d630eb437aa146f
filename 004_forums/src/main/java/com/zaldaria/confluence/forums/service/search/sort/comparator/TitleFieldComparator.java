package com.zaldaria.confluence.forums.service.search.sort.comparator;

import com.atlassian.confluence.pages.NaturalStringComparator;

import java.io.IOException;
import java.util.Comparator;

import org.apache.lucene.index.BinaryDocValues;
import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.FieldComparator;
import org.apache.lucene.search.LeafFieldComparator;
import org.apache.lucene.search.Scorable;
import org.apache.lucene.util.BytesRefBuilder;

/**
 * Provides sorting on title fields based on the Confluence provided {@link NaturalStringComparator}.
 */
public abstract class TitleFieldComparator extends FieldComparator<BytesRefBuilder> {
  private final Comparator<String> comparator;
  private final String field;
  /**
   * Scratch buffer reused for every doc lookup to avoid allocating per hit; its content is only
   * valid until the next lookup.
   */
  private final BytesRefBuilder tempBR = new BytesRefBuilder();
  private BytesRefBuilder[] values;
  private BinaryDocValues docTerms;
  private BytesRefBuilder bottom;

  /**
   * One builder is created per hit up front, so slots run from 0 to numHits - 1 and a slot's value
   * is never null.
   */
  public TitleFieldComparator(int numHits, String field) {
    this.comparator = new NaturalStringComparator();
    values = new BytesRefBuilder[numHits];
    this.field = field;

    for (int i = 0; i < numHits; i++) {
      values[i] = new BytesRefBuilder();
    }
  }

  @Override
  public int compare(int slot1, int slot2) {
    BytesRefBuilder val1 = values[slot1];
    BytesRefBuilder val2 = values[slot2];

    if (val1 == null) {
      if (val2 == null) {
        return 0;
      }
      return -1;
    } else if (val2 == null) {
      return 1;
    }

    return naturalStringComparison(val1, val2);
  }

  /**
   * Compares the value of the bottom slot with the value at the specified doc.
   *
   * @param doc The doc to compare with the bottom slot value.
   * @return <ul><li>a negative integer if the bottom value is less than the value at the doc.</li>
   * <li>0 if the bottom value is equal to the value at the doc.</li>
   * <li>a positive integer if the bottom value is greater than the value at the doc.</li></ul>
   * @throws IOException if the doc value cannot be retrieved.
   */
  public int compareBottom(int doc) throws IOException {
    // advanceExact only moves forward, so docs must be asked for in increasing order within a
    // segment.
    if (docTerms.advanceExact(doc)) {
      tempBR.copyBytes(docTerms.binaryValue());
      return naturalStringComparison(bottom, tempBR);
    }
    // Doc has no value and slot is not null.
    return bottom.length() == 0 ? 0 : 1;
  }

  /**
   * Copies the specified document's value into the specified slot.
   *
   * @param slot The slot to copy the document's value into.
   * @param doc  The document to copy the value from.
   * @throws IOException If the document value cannot be retrieved.
   */
  public void copy(int slot, int doc) throws IOException {
    if (docTerms.advanceExact(doc)) {
      values[slot].copyBytes(docTerms.binaryValue());
    } else {
      // A doc without a title is stored as an empty builder, which then compares as the empty
      // string.
      values[slot].clear();
    }
  }

  /**
   * Loads the {@link BinaryDocValues} of the field from the given leaf reader.
   *
   * @param context The {@link LeafReaderContext} to get the {@link BinaryDocValues} from.
   * @return {@code this} comparator.
   * @throws IOException if the doc values cannot be read.
   */
  public FieldComparator<BytesRefBuilder> setNextReader(LeafReaderContext context) throws IOException {
    // Doc values are per segment, so this must run before compareBottom, copy or compareDocToValue
    // are used for that segment's docs.
    docTerms = context.reader().getBinaryDocValues(field);
    if (docTerms == null) {
      docTerms = DocValues.emptyBinary();
    }
    return this;
  }

  /**
   * Sets the bottom slot to the value at the given slot.
   *
   * @param bottom The slot to extract the value from, which becomes the bottom value.
   */
  public void setBottom(int bottom) {
    // Bottom aliases the slot's builder rather than copying it, so a later copy into that slot
    // also changes the bottom value.
    this.bottom = values[bottom];
  }

  /**
   * The value represented by the supplied slot. An empty value indicates that there is no value present
   * for the specified slot.
   *
   * @param slot The slot to get the value for.
   * @return The value from the slot, empty if no value.
   */
  @Override
  public BytesRefBuilder value(int slot) {
    return values[slot];
  }

  /**
   * Gets the leaf comparator after setting the next reader for this comparator.
   *
   * @param context Context for this segment.
   * @return A leaf comparator that delegates to this comparator.
   * @throws IOException if the doc values cannot be read.
   */
  @Override
  public LeafFieldComparator getLeafComparator(LeafReaderContext context) throws IOException {
    // The reader is set first so the returned leaf comparator reads from this segment's doc
    // values.
    setNextReader(context);
    return new LeafFieldComparator() {

      @Override
      public int compareBottom(int doc) throws IOException {
        return TitleFieldComparator.this.compareBottom(doc);
      }

      @Override
      public int compareTop(int doc) throws IOException {
        return 0;
      }

      @Override
      public void copy(int slot, int doc) throws IOException {
        TitleFieldComparator.this.copy(slot, doc);
      }

      @Override
      public void setBottom(int slot) {
        TitleFieldComparator.this.setBottom(slot);
      }

      @Override
      public void setScorer(Scorable scorer) throws IOException {

      }
    };
  }

  @Override
  public int compareValues(BytesRefBuilder val1, BytesRefBuilder val2) {
    if (val1 == null) {
      if (val2 == null) {
        return 0;
      }
      return -1;
    } else if (val2 == null) {
      return 1;
    }

    return naturalStringComparison(val1, val2);

  }

  public int compareDocToValue(int doc, BytesRefBuilder value) throws IOException {
    if (docTerms.advanceExact(doc)) {
      tempBR.copyBytes(docTerms.binaryValue());
      return naturalStringComparison(tempBR, value);
    }
    // missing values are in a low order (return -1)
    return -1;
  }

  /**
   * Converts the {@link BytesRefBuilder} values into strings and utilises the {@link NaturalStringComparator}
   *
   * @param bytesRef1 The first value to compare
   * @param bytesRef2 The second value to compare
   * @return -ve integer if bytesRef1 is less than bytesRef2, 0 if equal, positive integer otherwise.
   */
  private int naturalStringComparison(BytesRefBuilder bytesRef1, BytesRefBuilder bytesRef2) {
    // Values are decoded to strings because byte order would put "Page 10" before "Page 9", while
    // the natural comparator orders by the numbers.
    String val1 = bytesRefToString(bytesRef1);
    String val2 = bytesRefToString(bytesRef2);

    return comparator.compare(val1, val2);
  }

  /**
   * Converts a {@link BytesRefBuilder} object to a {@link String} value.
   *
   * @param bytesRef The value to be converted to a string.
   * @return The string value represented by the {@link BytesRefBuilder}; empty if no value.
   */
  private String bytesRefToString(BytesRefBuilder bytesRef) {
    // An empty builder gives "" without decoding.
    if (bytesRef.length() > 0) {
      return bytesRef.toBytesRef().utf8ToString();
    }
    return "";
  }
}
