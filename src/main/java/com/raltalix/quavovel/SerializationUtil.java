/*
 * Persists serializable objects under logical names, each in its own AES-encrypted file in
 * ApplicationData.FILES_DIR. Names map to random UUID file names through fileMap. That map is
 * itself serialized and encrypted into the file_map file and rewritten whenever an entry is added
 * or removed. The single instance is created lazily by instance, which loads the map before
 * returning it. load, save and delete all resolve names through getFileFromMap first.
 */
package com.raltalix.quavovel;

import com.raltalix.quavovel.domain.models.ApplicationData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

public final class SerializationUtil {

    private static String KEY = "YOUR_AES_KEY_16B";
    private static String MAP_FILE_NAME = "file_map";
    private static SerializationUtil instance = null;
    private Map<String, String> fileMap;

    /**
     * A missing, unreadable or undecryptable map file leaves fileMap null, and the fallback starts
     * an empty map. Data files written earlier then cannot be found by name.
     */
    private void loadFileMap() {
        File f = new File(ApplicationData.FILES_DIR, MAP_FILE_NAME);

        if (f.exists()) {
            Object res = load(f);

            if (res != null) {
                fileMap = (HashMap<String, String>) res;
            }
        }

        if (fileMap == null) {
            fileMap = new HashMap<>();
        }
    }

    private void saveFileMap() {
        File f = new File(ApplicationData.FILES_DIR, MAP_FILE_NAME);
        save(f, fileMap);
    }

    /**
     * Allocates a UUID file name the first time a name is seen, even for load or delete, and saves
     * the map at once. A lookup of an unknown name therefore still adds an entry.
     */
    private File getFileFromMap(String name) {
        if (!fileMap.containsKey(name)) {
            fileMap.put(name, UUID.randomUUID().toString());
            saveFileMap();
        }

        return new File(ApplicationData.FILES_DIR, fileMap.get(name));
    }

    public Object load(String name) {
        File f = getFileFromMap(name);
        return load(f);
    }

    /**
     * Returns null both when the file is absent and when reading, decryption or deserialization
     * throws.
     */
    private Object load(File loadFile) {
        try {
            byte[] bytes = loadInternal(loadFile);

            if (bytes != null) {
                ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
                ObjectInputStream objectStream = new ObjectInputStream(byteStream);
                Object o = objectStream.readObject();
                objectStream.close();
                byteStream.close();
                return o;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    private byte[] loadInternal(File loadPath) throws Exception {
        byte[] bytes;

        if (loadPath.exists()) {
            FileInputStream fileStream = new FileInputStream(loadPath);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            decrypt(fileStream, byteStream);
            byteStream.flush();
            bytes = byteStream.toByteArray();
            byteStream.close();
        } else {
            bytes = null;
        }

        return bytes;
    }

    public void save(String name, Object data) {
        File f = getFileFromMap(name);
        save(f, data);
    }

    /**
     * Errors are printed and swallowed, so a caller cannot tell a failed save from a successful
     * one. Opening with append false truncates, so the new ciphertext replaces the old contents.
     */
    private void save(File saveFile, Object data) {
        try {
            byte[] bytes = saveInternal(data);

            if (!saveFile.exists()) {
                saveFile.createNewFile();
            }

            ByteArrayInputStream byteInputStream = new ByteArrayInputStream(bytes);
            FileOutputStream fileStream = new FileOutputStream(saveFile, false);
            encrypt(byteInputStream, fileStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private byte[] saveInternal(Object data) throws Exception {
        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectStream = new ObjectOutputStream(byteOutputStream);
        objectStream.writeObject(data);
        objectStream.flush();
        objectStream.close();
        byte[] result = byteOutputStream.toByteArray();
        byteOutputStream.close();
        return result;
    }

    /**
     * Both cipher methods build an AES cipher from KEY with the provider's default transformation,
     * so they stay symmetric only while both use the same one. The key bytes must number 16, 24 or
     * 32, or init throws. Closing cipherStream writes the final block and closes the wrapped
     * output, and the input is closed as well.
     */
    private void encrypt(InputStream inputStream, OutputStream outputStream) throws Exception {
        SecretKeySpec sks = new SecretKeySpec(KEY.getBytes(), "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, sks);
        CipherOutputStream cipherStream = new CipherOutputStream(outputStream, cipher);
        byte[] buffer = new byte[8192];

        for (int count; (count = inputStream.read(buffer)) != -1; ) {
            cipherStream.write(buffer, 0, count);
        }

        cipherStream.flush();
        cipherStream.close();
        inputStream.close();
    }

    /**
     * Closes both ends, the file input through cipherStream, so callers need no cleanup.
     */
    private void decrypt(InputStream inputStream, OutputStream outputStream) throws Exception {
        SecretKeySpec sks = new SecretKeySpec(KEY.getBytes(), "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, sks);
        CipherInputStream cipherStream = new CipherInputStream(inputStream, cipher);
        byte[] buffer = new byte[8192];

        for (int count; (count = cipherStream.read(buffer)) != -1; ) {
            outputStream.write(buffer, 0, count);
        }

        outputStream.flush();
        outputStream.close();
        cipherStream.close();
    }

    /**
     * If the data file does not exist, the mapping is kept, including one that getFileFromMap has
     * just created.
     */
    public void delete(String name) {
        File f = getFileFromMap(name);

        if (f.exists()) {
            f.delete();
            fileMap.remove(name);
            saveFileMap();
        }
    }

    /**
     * Loads the map only when the instance is first created; later calls share the same instance
     * and map.
     */
    public static SerializationUtil instance() {
        if (instance == null) {
            instance = new SerializationUtil();
            instance.loadFileMap();
        }

        return instance;
    }
}
