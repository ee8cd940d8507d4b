// Stand-in for the embedding model endpoint: a text's vector is made from its character pairs,
// hashed into a fixed number of dimensions and normalised, so like texts get like vectors.
package standin;

public final class EmbeddingModel {
    private EmbeddingModel() {
    }

    public static float[] embed(String text, int dimension) {
        float[] v = new float[dimension];
        for (int i = 0; i + 1 < text.length(); i++) {
            v[Math.floorMod(text.substring(i, i + 2).hashCode(), dimension)] += 1;
        }
        if (text.length() == 1) {
            v[Math.floorMod(text.hashCode(), dimension)] = 1;
        }
        double norm = 0;
        for (float x : v) {
            norm += x * x;
        }
        for (int i = 0; norm > 0 && i < v.length; i++) {
            v[i] = (float) (v[i] / Math.sqrt(norm));
        }
        return v;
    }
}
