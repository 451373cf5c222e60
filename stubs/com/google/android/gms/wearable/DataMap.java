// Stand-in for Google Play services' com.google.android.gms.wearable.DataMap: a map of typed values
// that a data item carries. It is written to bytes (keys in order, so equal maps give equal bytes)
// when a PutDataMapRequest becomes a PutDataRequest, and read back by DataMapItem.
package com.google.android.gms.wearable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class DataMap {
    private static final byte TYPE_INT = 1;
    private static final byte TYPE_LONG = 2;
    private static final byte TYPE_STRING = 3;
    private static final byte TYPE_DATA_MAP_LIST = 4;

    private final TreeMap<String, Object> mValues = new TreeMap<>();

    public void putInt(String key, int value) {
        mValues.put(key, value);
    }

    public void putLong(String key, long value) {
        mValues.put(key, value);
    }

    public void putString(String key, String value) {
        mValues.put(key, value);
    }

    public void putDataMapArrayList(String key, ArrayList<DataMap> value) {
        mValues.put(key, new ArrayList<>(value));
    }

    /** The int under key, or 0 when there is none (or it holds another type). */
    public int getInt(String key) {
        Object value = mValues.get(key);
        return value instanceof Integer ? (Integer) value : 0;
    }

    public String getString(String key) {
        Object value = mValues.get(key);
        return value instanceof String ? (String) value : null;
    }

    @SuppressWarnings("unchecked")
    public ArrayList<DataMap> getDataMapArrayList(String key) {
        Object value = mValues.get(key);
        return value instanceof ArrayList ? (ArrayList<DataMap>) value : null;
    }

    public byte[] toByteArray() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            write(out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    public static DataMap fromByteArray(byte[] data) {
        DataMap map = new DataMap();
        if (data == null || data.length == 0) {
            return map;
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            map.read(in);
        } catch (IOException e) {
            throw new IllegalArgumentException("Unable to parse datamap from byte array", e);
        }
        return map;
    }

    private void write(DataOutputStream out) throws IOException {
        int count = 0;
        for (Object value : mValues.values()) {
            if (value != null) {
                count++;
            }
        }
        out.writeInt(count);
        for (Map.Entry<String, Object> entry : mValues.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Integer) {
                out.writeByte(TYPE_INT);
                out.writeUTF(entry.getKey());
                out.writeInt((Integer) value);
            } else if (value instanceof Long) {
                out.writeByte(TYPE_LONG);
                out.writeUTF(entry.getKey());
                out.writeLong((Long) value);
            } else if (value instanceof String) {
                out.writeByte(TYPE_STRING);
                out.writeUTF(entry.getKey());
                // writeUTF is limited to 64 KB, a session can be larger
                byte[] utf8 = ((String) value).getBytes("UTF-8");
                out.writeInt(utf8.length);
                out.write(utf8);
            } else if (value instanceof ArrayList) {
                out.writeByte(TYPE_DATA_MAP_LIST);
                out.writeUTF(entry.getKey());
                ArrayList<?> list = (ArrayList<?>) value;
                out.writeInt(list.size());
                for (Object item : list) {
                    ((DataMap) item).write(out);
                }
            }
        }
    }

    private void read(DataInputStream in) throws IOException {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            byte type = in.readByte();
            String key = in.readUTF();
            switch (type) {
                case TYPE_INT:
                    mValues.put(key, in.readInt());
                    break;
                case TYPE_LONG:
                    mValues.put(key, in.readLong());
                    break;
                case TYPE_STRING:
                    byte[] utf8 = new byte[in.readInt()];
                    in.readFully(utf8);
                    mValues.put(key, new String(utf8, "UTF-8"));
                    break;
                case TYPE_DATA_MAP_LIST:
                    int size = in.readInt();
                    ArrayList<DataMap> list = new ArrayList<>(size);
                    for (int j = 0; j < size; j++) {
                        DataMap item = new DataMap();
                        item.read(in);
                        list.add(item);
                    }
                    mValues.put(key, list);
                    break;
                default:
                    throw new IOException("Unknown type " + type + " for key " + key);
            }
        }
    }

    @Override
    public String toString() {
        return mValues.toString();
    }
}
