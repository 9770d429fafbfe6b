/*
 * Stores a flat map of string keys to typed values, keeping each value as its text form paired
 * with a Type tag. The put methods turn numbers and booleans into text, and the typed getters
 * parse that text back only when the stored tag matches, otherwise returning false, 0 or 0.0. The
 * same map can be carried as protobuf bytes or as an Android Parcel. Both encodings write the key,
 * the text and the Type integer, and reading rebuilds the map from them.
 */
package md.stellar.com.params;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.google.protobuf.InvalidProtocolBufferException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unused")
public final class Params implements Parcelable {

    /**
     * Each tag is serialized as a fixed integer through fromInt and toInt, so both switches must
     * be kept in step when a tag is added.
     */
    public enum Type {
        Null,
        Bool,
        Long,
        Double,
        String;

        /**
         * Any integer outside 1 to 4, such as 0, -1 or 7, decodes to Null. Such an entry keeps its
         * text, but no typed getter accepts it.
         */
        static public Type fromInt(final int i) {
            switch (i) {
                case 1:
                    return Bool;
                case 2:
                    return Long;
                case 3:
                    return Double;
                case 4:
                    return String;
                default:
                    return Null;
            }
        }

        static public int toInt(final Type t) {
            switch (t) {
                case Bool:
                    return 1;
                case Long:
                    return 2;
                case Double:
                    return 3;
                case String:
                    return 4;
                default:
                    return 0;
            }
        }
    }

    public Params() {
    }

    /**
     * A put on an existing key replaces the earlier pair, whatever type it had.
     */
    Map<String, Pair<Type, String>> mData = new HashMap<>();

    public Set<String> getKeys() {
        return mData.keySet();
    }

    public boolean hasKey(final String key) {
        return mData.containsKey(key);
    }

    public Type getType(final String key) {
        Pair<Type, String> param = mData.get(key);
        return param != null ? param.first : Type.Null;
    }

    public boolean getBoolean(final String key) {
        Pair<Type, String> param = mData.get(key);
        // Boolean.parseBoolean gives true only for the text "true" in any case, so a Bool entry
        // read in with other text reads as false.
        return param != null && param.first == Type.Bool && Boolean.parseBoolean(param.second);
    }

    public long getLong(final String key) {
        Pair<Type, String> param = mData.get(key);
        // A Long entry whose text is not a valid long, which can come from bytes or a parcel,
        // makes parseLong throw NumberFormatException instead of returning 0.
        return param != null && param.first == Type.Long ? Long.parseLong(param.second) : 0;
    }

    public double getDouble(final String key) {
        Pair<Type, String> param = mData.get(key);
        return param != null && param.first == Type.Double ? Double.parseDouble(param.second) : 0.0;
    }

    public String getString(final String key) {
        Pair<Type, String> param = mData.get(key);
        // Unlike the other getters this ignores the tag, so it returns the text of any entry, for
        // example "42" after putLong(key, 42). It returns an empty string only when the key is
        // absent.
        return param != null ? param.second : "";
    }

    public void merge(final Params params) {
        // Entries from the argument overwrite entries here that share a key.
        mData.putAll(params.data());
    }

    public void putBool(final String key, boolean data) {
        mData.put(key, new Pair<>(Type.Bool, Boolean.toString(data)));
    }

    public void putLong(final String key, long data) {
        mData.put(key, new Pair<>(Type.Long, Long.toString(data)));
    }

    public void putDouble(final String key, double data) {
        // Double.toString produces text that parseDouble reads back to the same value, so
        // getDouble round-trips exactly; for example 0.1 is stored as "0.1".
        mData.put(key, new Pair<>(Type.Double, Double.toString(data)));
    }

    public void putString(final String key, final String data) {
        mData.put(key, new Pair<>(Type.String, data));
    }

    /**
     * Returns the backing map itself, so changes made through it change this object.
     */
    public Map<String, Pair<Type, String>> data() {
        return mData;
    }

    public int size() {
        return mData.size();
    }

    public boolean empty() {
        return mData.isEmpty();
    }

    public void clear() {
        mData.clear();
    }

    public byte[] getProtoBytes() {
        ParamsProtos.Params.Builder paramsBuilder = ParamsProtos.Params.newBuilder();
        // Entries are written in HashMap iteration order, which is not insertion order.
        for (Map.Entry<String, Pair<Type, String>> entry : mData.entrySet()) {
            paramsBuilder.addValues(
                    ParamsProtos.Params.Value.newBuilder()
                            .setKey(entry.getKey())
                            .setValue(entry.getValue().second)
                            .setType(Type.toInt(entry.getValue().first))
            );
        }

        return paramsBuilder.build().toByteArray();
    }

    public static Params protoBytes(final byte[] protoBytes) {
        try {
            // Malformed bytes are logged and give an empty Params, so callers cannot tell bad
            // input from an empty map.
            return new Params(ParamsProtos.Params.parseFrom(protoBytes));
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
            return new Params();
        }
    }

    private Params(ParamsProtos.Params protoParams) {
        for (ParamsProtos.Params.Value param : protoParams.getValuesList()) {
            mData.put(param.getKey(),
                    new Pair<>(
                            Type.fromInt(param.getType()),
                            param.getValue()
                    )
            );
        }
    }

    protected Params(Parcel in) {
        // Reads in exactly the order writeToParcel writes: a count, then for each entry the key,
        // the text and the type integer. Changing either side alone misaligns every later read.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readString();
            String data = in.readString();
            Type type = Type.fromInt(in.readInt());
            mData.put(key, new Pair<>(type, data));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mData.size());
        for (Map.Entry<String, Pair<Type, String>> entry : mData.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue().second);
            dest.writeInt(Type.toInt(entry.getValue().first));
        }
    }

    public static final Creator<Params> CREATOR = new Creator<Params>() {
        @Override
        public Params createFromParcel(Parcel in) {
            return new Params(in);
        }

        @Override
        public Params[] newArray(int size) {
            return new Params[size];
        }
    };
}
