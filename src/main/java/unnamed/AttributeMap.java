/*
 * Keeps name and value strings in two parallel arrays that share one index; put appends a pair and
 * get scans from the front, so when a name is put twice the earliest pair wins.
 */
package unnamed;

public final class AttributeMap {
    public String[] names = new String[20];
    public String[] values = new String[20];
    private int size = 0;

    public void clear() {
        this.size = 0;
    }

    void put(String n, String v) {
        this.names[this.size] = n;
        this.values[this.size] = v;
        this.size++;
        // Growth happens after the insert, so a free slot is always ready for the next put: the
        // 20th put makes size 20 and both arrays become 40 long.
        if (this.size >= this.names.length) {
            String[] newNames = new String[(this.size << 1)];
            System.arraycopy(this.names, 0, newNames, 0, this.size);
            this.names = newNames;
            String[] newValues = new String[(this.size << 1)];
            System.arraycopy(this.values, 0, newValues, 0, this.size);
            this.values = newValues;
        }
    }

    public String get(String sname) {
        int length = this.size;
        String[] n = this.names;
        for (int i = 0; i < length; i++) {
            if (n[i].equals(sname)) {
                return this.values[i];
            }
        }
        return null;
    }
}
