// Stand-in for the maker's model configuration centre: tests the connection of one connect setting
// of a model service: an HTTP request to its model URL (the model endpoint is another program, on
// this machine in tests); connected when it answers with a 2xx status.
package kd.ai.aicc.core;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import kd.bos.dataentity.entity.DynamicObject;

public class ConnectExecutor {
    private final DynamicObject service;
    private final DynamicObject setting;

    public ConnectExecutor(DynamicObject service, DynamicObject setting) {
        this.service = service;
        this.setting = setting;
    }

    public boolean executeConnect() throws IOException {
        String url = setting.getString("modelurl");
        if (url == null || url.isEmpty()) {
            return false;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(3000);
        connection.setRequestProperty("X-Model-Service", service.getString("number"));
        try {
            int status = connection.getResponseCode();
            return status >= 200 && status < 300;
        } finally {
            connection.disconnect();
        }
    }
}
