import java.io.DataInputStream;
import java.io.IOException;

public final class ResourceReader {

    public ResourceReader() {
    }

    /**
     * 从文件索引读取字符串。
     *
     * @param filename 指定索引文件名
     * @param index    指定字符串位置
     * @return 字符串对象
     * @throws IOException 如果载入文件或读取字符串失败。
     */
    public static String readStringAt(String filename, int index) throws IOException {
        String result = null;
        // The file holds an int count followed by entries in writeUTF form, each led by a two-byte
        // length.
        DataInputStream stream = new DataInputStream(filename.getClass().getResourceAsStream(filename));
        try {
            int count = stream.readInt();
            for (int i = 0; i < count; i++) {
                if (i == index) {
                    result = stream.readUTF();
                    break;
                }
                // Reads the length prefix, then reads past that many bytes to reach the next entry
                // (skip may skip fewer).
                stream.readFully(new byte[stream.readUnsignedShort()]);
            }
        } catch (IOException e) {
            throw e;
        } finally {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
        // Null when index is negative or not below the count. The stream is closed in every case.
        return result;
    }

}
