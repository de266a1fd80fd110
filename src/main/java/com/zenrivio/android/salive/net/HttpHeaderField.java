/*
 * Represents one HTTP header as a name/value pair that renders as "Name: value", which is the form
 * used when a request is serialized.
 */
package com.zenrivio.android.salive.net;

public class HttpHeaderField {

    /**
     * Stores the header name as the first value of the pair and the header value as the second.
     */
    private final GenericPair<String, String> field;

    public HttpHeaderField(String headerName, String headerValue) {
        field = new GenericPair<String, String>(headerName, headerValue);

    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object object) {
        boolean nullEquals = false;
        boolean equals = false;
        String name = null;
        String value = null;
        String fldValue = null;
        String fldName = null;

        if (object instanceof HttpHeaderField) {
            final HttpHeaderField fld = (HttpHeaderField) object;
            name = fld.getHeaderName();
            value = fld.getHeaderValue();

            fldValue = this.getHeaderValue();
            fldName = this.getHeaderName();

            // Two fields whose name and value are all null count as equal.
            nullEquals = fldName == null && name == null && fldValue == null && value == null;

            // Names are compared with case sensitivity, so "Host" and "host" are different fields
            // here even though HttpRequest.setHeaderField replaces them case-insensitively; a
            // field with a null name is equal only to an all-null one.
            equals = (fldName != null && fldName.equals(name)) && (fldValue != null
                    ? fldValue.equals(value) : value == null);

        }

        return nullEquals || equals;
    }

    /**
     * @return the headerName
     */
    public String getHeaderName() {
        return field.getVal1();
    }

    /**
     * @return the headerValue
     */
    public String getHeaderValue() {
        return field.getVal2();
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return (getHeaderName() == null ? 0 : getHeaderName().hashCode())
                + (getHeaderValue() != null ? getHeaderValue().hashCode() : 0);
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Produces the line written to the wire, for example "Host: example.com".
        return getHeaderName() + ": " + getHeaderValue();
    }

}
