/*
 * Two run modes, with no fields or behaviour beyond the constant names.
 */
package kd.ai.gai.flow.flow.core;

/**
 * 任务流的运行方式：正式运行，或设计器中的调试运行。入参 "_Profile" 带它的名称。
 */
public enum Profile {
    RELEASE, DEBUG
}
