/*
 * Maps the numeric service type stored for a system OpenAPI to the form id used to maintain that
 * API.
 */
package kd.ai.gai.core.agent.tool;

/**
 * 系统 OpenAPI 的常量
 */
public class CosmicOpenAPIConstant {

    /**
     * OpenAPI 的服务类型（openapi_apilist.apiservicetype）与其维护表单
     */
    public enum OpenApiServiceType {
        OPERATION(0, "openapi_operationapi"),
        CUSTOM(1, "openapi_customapi"),
        SCRIPT(2, "openapi_scriptapi"),
        SERVLET(3, "openapi_servletapi");

        /**
         * value is the stored code; it has no getter, so only fromOpenApiServiceType reads it.
         */
        private final int value;
        private final String formId;

        OpenApiServiceType(int value, String formId) {
            this.value = value;
            this.formId = formId;
        }

        public String getFormId() {
            return formId;
        }

        /**
         * 按服务类型取，未知类型返回 null
         */
        public static OpenApiServiceType fromOpenApiServiceType(int value) {
            // Linear scan over the four constants; e.g. 2 gives SCRIPT, whose form id is
            // openapi_scriptapi.
            for (OpenApiServiceType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            // Any value outside 0 to 3, such as -1 or 4, ends here, so callers must test for null
            // before calling getFormId.
            return null;
        }
    }
}
