// Host platform stand-in: the tips a control shows on hover.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {
    private LocaleString title;
    private LocaleString content;
    private String triggerType;
    private String type;

    public LocaleString getTitle() { return title; }
    public void setTitle(LocaleString title) { this.title = title; }
    public LocaleString getContent() { return content; }
    public void setContent(LocaleString content) { this.content = content; }
    public String getTriggerType() { return triggerType; }
    public void setTriggerType(String triggerType) { this.triggerType = triggerType; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
}
