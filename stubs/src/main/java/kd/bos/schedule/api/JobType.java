// Host platform stand-in: the kinds of schedule jobs.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME, BIZ
}
