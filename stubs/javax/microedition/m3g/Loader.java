/*
 * Stand-in for JSR-184's Loader (see Object3D). A PNG resource becomes an Image2D. An .m3g
 * resource is read by the JSR-184 file format: file identifier, uncompressed sections, objects by
 * type and length, object indices. Group, World, Camera, Mesh, Appearance, Texture2D and Image2D
 * are built; objects of any other type are skipped by their length and stand as null references.
 * The objects that no other object refers to are returned, as the real Loader does.
 */
package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Reads the whole resource into memory and parses it with a cursor over the bytes: PNG data
 * becomes one RGBA Image2D, and each object of an uncompressed M3G file is built by its type, with
 * references resolved by index into the objects already read. Unlike JSR-184, which loads every
 * object type with image pixels and mesh geometry, this stub builds seven types, skips pixels and
 * vertex and index buffers, and fails on compressed sections.
 */
public class Loader {

    private static final byte[] IDENTIFIER = {(byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34,
        (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A};
    private static final byte[] PNG = {(byte) 0x89, 0x50, 0x4E, 0x47};

    private final byte[] data;
    private int pos;
    private final Vector objects = new Vector();
    private final Vector referenced = new Vector();

    private Loader(byte[] data) {
        this.data = data;
    }

    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("no resource " + name);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        byte[] data = bytes.toByteArray();
        if (startsWith(data, PNG)) {
            return new Object3D[] {new Image2D(Image2D.RGBA, Image.createImage(data, 0, data.length))};
        }
        if (!startsWith(data, IDENTIFIER)) {
            throw new IOException("not an M3G file: " + name);
        }
        try {
            return new Loader(data).readFile();
        } catch (RuntimeException e) {
            throw new IOException("bad M3G file " + name + ": " + e);
        }
    }

    private static boolean startsWith(byte[] data, byte[] prefix) {
        if (data.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    private Object3D[] readFile() throws IOException {
        pos = IDENTIFIER.length;
        objects.addElement(null); // index 0 is the null reference
        while (pos < data.length) {
            int start = pos;
            if (readByte() != 0) {
                throw new IOException("compressed sections are not supported");
            }
            int end = start + readInt();
            readInt(); // uncompressed length
            while (pos < end - 4) {
                int type = readByte();
                int objectEnd = readInt() + pos; // the length counts from after itself
                objects.addElement(readObject(type));
                pos = objectEnd;
            }
            pos = end; // the checksum is not verified
        }
        // Only references read by the seven built types are recorded, so an object that only a
        // skipped object refers to comes back as a root here, where the JSR-184 Loader would not
        // return it.
        Vector roots = new Vector();
        for (int i = 1; i < objects.size(); i++) {
            Object object = objects.elementAt(i);
            if (object != null && !referenced.contains(object)) {
                roots.addElement(object);
            }
        }
        Object3D[] result = new Object3D[roots.size()];
        roots.copyInto(result);
        return result;
    }

    private Object3D readObject(int type) {
        switch (type) {
            case 3:
                Appearance appearance = new Appearance();
                readObject3D(appearance);
                pos += 1 + 4 * 4; // layer, compositing mode, fog, polygon mode, material
                appearance.textures = new Texture2D[readInt()];
                for (int i = 0; i < appearance.textures.length; i++) {
                    appearance.textures[i] = (Texture2D) readReference();
                }
                return appearance;
            case 5:
                Camera camera = new Camera();
                readNode(camera);
                if (readByte() == 48) { // generic projection matrix
                    pos += 16 * 4;
                } else {
                    camera.setPerspective(readFloat(), readFloat(), readFloat(), readFloat());
                }
                return camera;
            case 9:
                Group group = new Group();
                readGroup(group);
                return group;
            case 10:
                Image2D image = new Image2D(0, 0, 0);
                readObject3D(image);
                image.format = readByte();
                boolean mutable = readByte() != 0;
                image.width = readInt();
                image.height = readInt();
                if (!mutable) {
                    pos += readInt(); // palette
                    pos += readInt(); // pixels
                }
                return image;
            case 14:
                Mesh mesh = new Mesh();
                readNode(mesh);
                readReference(); // vertex buffer
                mesh.appearances = new Appearance[readInt()];
                for (int i = 0; i < mesh.appearances.length; i++) {
                    readReference(); // index buffer
                    mesh.appearances[i] = (Appearance) readReference();
                }
                return mesh;
            case 17:
                Texture2D texture = new Texture2D();
                readTransformable(texture);
                texture.setImage((Image2D) readReference());
                pos += 3 + 5; // blend colour, blending, wrapping, filters
                return texture;
            case 22:
                World world = new World();
                readGroup(world);
                world.activeCamera = (Camera) readReference();
                world.background = (Background) readReference();
                return world;
            default:
                return null;
        }
    }

    private void readObject3D(Object3D object) {
        object.userID = readInt();
        for (int tracks = readInt(); tracks > 0; tracks--) {
            readReference();
        }
        for (int parameters = readInt(); parameters > 0; parameters--) {
            readInt(); // parameter ID
            pos += readInt();
        }
    }

    private void readTransformable(Transformable transformable) {
        readObject3D(transformable);
        if (readByte() != 0) {
            transformable.setTranslation(readFloat(), readFloat(), readFloat());
            transformable.setScale(readFloat(), readFloat(), readFloat());
            transformable.setOrientation(readFloat(), readFloat(), readFloat(), readFloat());
        }
        if (readByte() != 0) {
            pos += 16 * 4; // general transform matrix
        }
    }

    private void readNode(Node node) {
        readTransformable(node);
        node.setRenderingEnable(readByte() != 0);
        pos += 1 + 1 + 4; // picking, alpha factor, scope
        if (readByte() != 0) {
            pos += 1 + 1 + 4 + 4; // alignment targets and references
        }
    }

    private void readGroup(Group group) {
        readNode(group);
        for (int children = readInt(); children > 0; children--) {
            group.addChild((Node) readReference());
        }
    }

    private Object3D readReference() {
        int index = readInt();
        if (index == 0) {
            return null;
        }
        Object3D object = (Object3D) objects.elementAt(index);
        referenced.addElement(object);
        return object;
    }

    private int readByte() {
        return data[pos++] & 0xFF;
    }

    private int readInt() {
        return readByte() | readByte() << 8 | readByte() << 16 | readByte() << 24;
    }

    private float readFloat() {
        return Float.intBitsToFloat(readInt());
    }
}
