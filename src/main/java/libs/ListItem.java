/*
 * A popup entry: a task id, its data and its display values. toString shows the first value, or
 * the id when there are no values; for example, new ListItem(12, intent) shows 12 and new
 * ListItem(0, null, "/", 0L, "") shows /.
 */
package libs;

/**
 * An item of the popup list: a task id with its data, and values that describe a path item (path,
 * type and text).
 */
public final class ListItem {
    public final int id;
    public final Object data;
    public final Object[] values;

    public ListItem(int id, Object data, Object... values) {
        this.id = id;
        this.data = data;
        this.values = values;
    }

    public final Object getValue(int index) {
        return this.values[index];
    }

    @Override
    public final String toString() {
        return String.valueOf(this.values.length > 0 ? this.values[0] : this.id);
    }
}
