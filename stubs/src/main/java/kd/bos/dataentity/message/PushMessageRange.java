// Host platform stand-in: whom a pushed message goes to.
package kd.bos.dataentity.message;

public enum PushMessageRange {
    RootPage
}
