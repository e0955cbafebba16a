/*
 * Holds a reading position as paragraph, element and character indexes, plus two counts given at
 * construction, all in public mutable fields.
 */
package com.ixlelin.book.cache;

public class BookPosition {
    public int paragraphIndex;
    public int elementIndex;
    public int charIndex;
    public int arraySize;
    public int paragraphNumbers;
    public BookPosition(int paragraphIndex, int elementIndex, int charIndex,
            int arraySize, int paragraphNumber) {
        this.paragraphIndex = paragraphIndex;
        this.elementIndex = elementIndex;
        this.charIndex = charIndex;
        this.arraySize = arraySize;
        this.paragraphNumbers = paragraphNumber;
    }
}
