/*
 * Lists the eight request methods an OpenAPI path item may declare.
 */
package kd.ai.gai.core.agent.tool.openapi.v3.models;

/**
 * OpenAPI 的请求方法
 */
public enum HttpMethod {
    GET, POST, PUT, DELETE, PATCH, HEAD, OPTIONS, TRACE
}
