// Stand-in for the protobuf encoder that app.model uses (no served package encodes these classes):
// writes every @ProtoField getter in tag order in protobuf wire format. Integers are varints,
// strings and nested messages are length-delimited, lists are repeated fields; zero, empty and
// null values are left out, as proto3 does.
package encoder;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import proto.ProtoField;

public final class ProtoEncoder {
    private ProtoEncoder() {
    }

    public static byte[] encode(Object message) {
        List<Method> getters = new ArrayList<>();
        for (Method method : message.getClass().getMethods()) {
            if (method.isAnnotationPresent(ProtoField.class)) getters.add(method);
        }
        getters.sort(Comparator.comparingInt(m -> m.getAnnotation(ProtoField.class).tag()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Method getter : getters) {
            int tag = getter.getAnnotation(ProtoField.class).tag();
            Object value;
            try {
                value = getter.invoke(message);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            if (value instanceof List) {
                // Each element gets its own tag, so repeated integers are written unpacked,
                // whereas proto3 packs repeated numeric fields by default.
                for (Object element : (List<?>) value) writeField(out, tag, element, true);
            } else {
                writeField(out, tag, value, false);
            }
        }
        return out.toByteArray();
    }

    private static void writeField(ByteArrayOutputStream out, int tag, Object value, boolean repeated) {
        if (value == null) return;
        if (value instanceof Long || value instanceof Integer) {
            long number = ((Number) value).longValue();
            if (number == 0 && !repeated) return;
            writeVarint(out, (long) tag << 3);
            writeVarint(out, number);
        } else if (value instanceof Boolean) {
            if (!(Boolean) value && !repeated) return;
            writeVarint(out, (long) tag << 3);
            writeVarint(out, (Boolean) value ? 1 : 0);
        } else if (value instanceof String) {
            if (((String) value).isEmpty() && !repeated) return;
            writeBytes(out, tag, ((String) value).getBytes(StandardCharsets.UTF_8));
        } else {
            writeBytes(out, tag, encode(value));
        }
    }

    private static void writeBytes(ByteArrayOutputStream out, int tag, byte[] bytes) {
        writeVarint(out, ((long) tag << 3) | 2);
        writeVarint(out, bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    private static void writeVarint(ByteArrayOutputStream out, long value) {
        while ((value & ~0x7FL) != 0) {
            out.write((int) ((value & 0x7F) | 0x80));
            value >>>= 7;
        }
        out.write((int) value);
    }
}
