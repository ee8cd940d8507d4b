// Host platform stand-in: the OpenAPI module: the service types of an API.
package kd.bos.openapi.common.constant;

public enum ApiServiceType {
    CUSTOM("custom");

    private final String operation;

    ApiServiceType(String operation) {
        this.operation = operation;
    }

    public String getOperation() {
        return operation;
    }
}
