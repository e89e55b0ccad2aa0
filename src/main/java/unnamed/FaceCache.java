/*
 * Keeps a most-recently-used list of face sprite names and loads faces on demand from "/face.bin"
 * through GameDataStore, which holds the actual Sprite nodes. getFace moves a hit to the front of
 * the list. On a miss it first evicts the tail name and its store node once the list reaches
 * Screen.faceCacheSize, then loads the face and puts it at the front. clearCache only empties the
 * name list and removes no nodes from GameDataStore.
 */
package unnamed;

import java.util.Vector;

public final class FaceCache {
    /**
     * Filled once by the static block with "Face_" + i, so valid indexes run from 0 to 59.
     */
    private static String[] faceNames = new String[60];
    // Loaded face names, most recently used first.
    private static Vector recentFaces;

    static {
        for (int i = 0; i < FaceCache.faceNames.length; ++i) {
            FaceCache.faceNames[i] = "Face_" + i;
        }
        recentFaces = new Vector();
    }

    public static Sprite getFace(int index) {
        String name = FaceCache.faceNames[index];
        for (int j = 0; j < FaceCache.recentFaces.size(); ++j) {
            String cached;
            if ((cached = (String)FaceCache.recentFaces.elementAt(j)).equals(name)) {
                FaceCache.recentFaces.removeElementAt(j);
                FaceCache.recentFaces.insertElementAt(cached, 0);
                return GameDataStore.getNode(cached);
            }
        }
        int size;
        // The cache holds at most Screen.faceCacheSize faces before evicting.
        if ((size = FaceCache.recentFaces.size()) >= Screen.faceCacheSize) {
            // Evict the least recently used face.
            String last = (String)FaceCache.recentFaces.elementAt(size - 1);
            FaceCache.recentFaces.removeElementAt(size - 1);
            GameDataStore.removeNode(last);
        }
        // Indexes 31 to 59 are loaded with flag 3 and lower ones without it.
        if (index > 30) {
            GameDataStore.loadNodeWithFlag("/face.bin", name, 3);
        }
        else {
            GameDataStore.loadNode("/face.bin", name);
        }
        FaceCache.recentFaces.insertElementAt(name, 0);
        return GameDataStore.getNode(name);
    }

    public static void clearCache() {
        FaceCache.recentFaces.removeAllElements();
    }
}
