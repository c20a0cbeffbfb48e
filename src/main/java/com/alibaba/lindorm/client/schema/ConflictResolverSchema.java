package com.alibaba.lindorm.client.schema;

/**
 *
 * The ConflictResolver Schema for solving conflict rows on secondary index.
 *
 */
public class ConflictResolverSchema {
    /**
     * A regex that matches a literal '|', because String.split treats its argument as a pattern.
     */
    public static final String  DELIMETER = "\\|";

    ConflictResolverType        type;

    /**
     * Values set through fromString or setEndian are used as given, with no extra checks. The
     * no-arg and single-argument constructors default to true, i.e. ascending.
     */
    boolean                     endian;

    /** index conflict resolver type */
    public static enum ConflictResolverType {
        /** default compare. */
        DEFAULT,
        /** compare by cell value. */
        VALUE_CMP,
        /** compare by cell tags. */
        TAG_CMP
    };

    /**
     * Construct ConflictResolverSchema.
     *
     * @param type resolver type
     * @param endian ascending(true) or descending(false)
     */
    public ConflictResolverSchema(ConflictResolverType type, boolean endian) {
        this.type = type;
        this.endian = endian;
    }

    /**
     * Construct ConflictResolverSchema.
     *
     * @param type resolver type
     */
    public ConflictResolverSchema(ConflictResolverType type) {
        this.type = type;
        this.endian = true;
    }

    /**
     * Construct ConflictResolverSchema with default type.
     */
    public ConflictResolverSchema() {
        this.type = ConflictResolverType.DEFAULT;
        this.endian = true;
    }

    /**
     * Get conflict row resolver.
     *
     * @return {@link ConflictResolverType} resolver type
     */
    public ConflictResolverType getType() {
        return type;
    }

    /**
     * Check if ascending.
     *
     * @return true - ascending; false - descending
     */
    public boolean isBigEndian() {
        return endian;
    }

    /**
     * Set conflict row resolver.
     *
     * @param type {@link ConflictResolverType} resolver type
     */
    public void setType(ConflictResolverType type) {
        this.type = type;
    }

    /**
     * Set big endian or small endian.
     *
     * @param endian ascending or descending
     */
    public void setEndian(boolean endian) {
        this.endian = endian;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("TYPE=");
        sb.append(type);
        sb.append("|BIGENDIAN=");
        sb.append(endian);
        return sb.toString();
    }

    /**
     * Create an {@link ConflictResolverSchema} from a string format schema.
     * Ex: TYPE=VALUE_CMP|BIGENDIAN=true
     *
     * @param schema conflict resolver schema
     * @return {@link ConflictResolverSchema} object.
     * @throws IllegalArgumentException for invalid schema.
     */
    public static ConflictResolverSchema fromString(String schema) {
        String[] conf = schema.split(DELIMETER);
        // split never returns an empty array, so this effectively limits the input to at most two
        // parts. A trailing '|' is dropped by split.
        if (conf.length < 1 || conf.length > 2) {
            throw new IllegalArgumentException("Invalid conflict resolver "
                                               + schema
                                               + ", Example"
                                               + "TYPE=DEFAULT "
                                               + "TYPE=VALUE_CMP|BIGENDIAN=true "
                                               + "TYPE=TAG_CMP|BIGENDIAN=false");
        }
        ConflictResolverSchema resolver = new ConflictResolverSchema();
        for (String s : conf) {
            // Each part must contain exactly one '='. Parts such as "TYPE=" split into one element
            // and are rejected.
            String[] nc = s.split("=");
            if (nc.length != 2) {
                throw new IllegalArgumentException("Invalid conflict resolver "
                                                   + schema
                                                   + ", Example"
                                                   + "TYPE=DEFAULT "
                                                   + "TYPE=VALUE_CMP|BIGENDIAN=true "
                                                   + "TYPE=TAG_CMP|BIGENDIAN=false");
            }
            // Keys are case-sensitive and must not carry spaces. Unknown keys are ignored, and a
            // later duplicate key overwrites an earlier one.
            if (nc[0].equals("TYPE")) {
                // valueOf throws IllegalArgumentException for an unknown type name. Only the value
                // is trimmed.
                resolver.setType(ConflictResolverType.valueOf(nc[1].trim()));
            }
            if (nc[0].equals("BIGENDIAN")) {
                // Boolean.valueOf yields false for anything other than "true" in any case, so a
                // typo silently becomes descending.
                resolver.setEndian(Boolean.valueOf(nc[1]));
            }
        }
        return resolver;
    }

}
