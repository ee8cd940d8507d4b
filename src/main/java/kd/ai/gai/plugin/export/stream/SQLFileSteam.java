/*
 * A text stream that also carries the database route key its SQL is meant to run against.
 */
package kd.ai.gai.plugin.export.stream;

/**
 * sql文件
 */
public class SQLFileSteam extends TextFileSteam{
    private final String routeKey;
    public SQLFileSteam(String fileName, String content, String routeKey) {
        super(fileName, content);
        this.routeKey = routeKey;
    }
    public String getRouteKey(){
        return routeKey;
    }
}
