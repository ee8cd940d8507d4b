// Host platform stand-in: the OpenAPI module: the API test form. It shows the request (field "url_text",
// code edit "requestjson" with the preview data) and, on "btntest", sends it with HTTP to the URL and
// shows the answer in code edit "jsonresult".
package kd.bos.openapi.form.plugin;

import java.nio.charset.StandardCharsets;
import java.util.EventObject;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class OpenApiTestApiPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btntest");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        getModel().setValue("url_text", getView().getFormShowParameter().getCustomParam("preUrl"));
        CodeEdit request = getControl("requestjson");
        request.setText((String) getView().getFormShowParameter().getCustomParam("preData"));
    }

    @Override
    public void click(EventObject evt) {
        if (!"btntest".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        String url = String.valueOf(getModel().getValue("url_text"));
        boolean get = Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam("isGetMethod"));
        RequestBuilder builder = get ? RequestBuilder.get(url) : RequestBuilder.post(url);
        String body = ((CodeEdit) getControl("requestjson")).getText();
        if (!get && body != null) {
            builder.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
        }
        CodeEdit result = getControl("jsonresult");
        try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(builder.build())) {
            result.setText(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
        } catch (Exception ex) {
            result.setText("{\"errorCode\":\"-1\",\"status\":false,\"message\":\"" + ex.getMessage() + "\"}");
        }
    }
}
