// Host stand-in: the implementations of this product's clients of outside servers (the full-text
// engine, OCR, the knowledge service and the vendor's cloud account platform), registered for
// java.util.ServiceLoader in stubs/src/main/resources/META-INF/services; each hands on to its server's stand-in.
package standin;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.ai.gai.core.engine.sys.action.OcrClient;
import kd.ai.gai.core.search.impl.KnowledgeClient;
import kd.ai.gai.core.service.es.FullTextClient;
import kd.ai.gai.vipknowledge.cloud.CloudPlatformClient;

public final class Clients {
    private Clients() {
    }

    public static final class FullText implements FullTextClient {
        @Override
        public boolean exists(String index) {
            return FullTextEngine.exists(index);
        }

        @Override
        public void createIndex(String index) {
            FullTextEngine.createIndex(index);
        }

        @Override
        public void dropIndex(String index) {
            FullTextEngine.dropIndex(index);
        }

        @Override
        public void index(String index, String id, Map<String, Object> doc) {
            FullTextEngine.index(index, id, doc);
        }

        @Override
        public boolean delete(String index, String id) {
            return FullTextEngine.delete(index, id);
        }

        @Override
        public Map<String, Map<String, Object>> search(String index, Map<String, Object> filter, String field, String text, int size) {
            return FullTextEngine.search(index, filter, field, text, size);
        }

        @Override
        public long deleteByQuery(String index, Map<String, Object> query) {
            return FullTextEngine.deleteByQuery(index, query);
        }

        @Override
        public int count(String index) {
            return FullTextEngine.count(index);
        }
    }

    public static final class Ocr implements OcrClient {
        @Override
        public Map<String, String> recognizeBill(byte[] image) {
            return OcrEngine.recognizeBill(image);
        }
    }

    public static final class Knowledge implements KnowledgeClient {
        @Override
        public void save(String schema, List<Map<String, Object>> rows, Consumer<List<Object>> indexed) {
            KnowledgeService.save(schema, rows, indexed);
        }

        @Override
        public void delete(String schema, List<Object> ids) {
            KnowledgeService.delete(schema, ids);
        }

        @Override
        public List<Map<String, Object>> search(String schema, String text, int topK) {
            return KnowledgeService.search(schema, text, topK);
        }
    }

    public static final class Cloud implements CloudPlatformClient {
        @Override
        public boolean isBound(long userId) {
            return CloudPlatform.isBound(userId);
        }

        @Override
        public String authCode(String target, long userId) {
            return CloudPlatform.authCode(target, userId);
        }
    }
}
