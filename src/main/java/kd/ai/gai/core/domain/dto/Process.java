/*
 * Plain holder for a task flow's id, number and name, filled through setters; because id is a
 * primitive long, an unset instance reads 0.
 */
package kd.ai.gai.core.domain.dto;

/**
 * 任务流（gai_process）：id、编码、名称。
 */
public class Process {
    private long id;
    private String number;
    private String name;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
