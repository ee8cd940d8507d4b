/*
 * Form plugin for process templates: when the "saveprocess" item is clicked, after the parent's
 * handling, it builds an avatar image from the template name.
 */
package kd.ai.gai.plugin.process;

import java.util.Optional;

import kd.ai.gai.core.agent.tool.model.ImageParam;
import kd.ai.gai.plugin.GaiProcessPlugin;
import kd.bos.form.control.events.BeforeItemClickEvent;

public class GaiProcessTemplatePlugin extends GaiProcessPlugin {
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt){
        super.beforeItemClick(evt);

        String key = evt.getOperationKey();
        if ("saveprocess".equals(key)){
            this.handleImageForSelectedProgramme();
        }
    }

    private void handleImageForSelectedProgramme(){
        String name = this.getModel().getValue("name").toString();
        Optional<String> images = ImageParam.createImages(name,"processtemplate");
        // The avatar field is set only when ImageParam returns an image, and otherwise keeps its
        // current value.
        images.ifPresent(s -> getModel().setValue("avatar", s));
    }
}
