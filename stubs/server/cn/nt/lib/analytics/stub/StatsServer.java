// 替身（stand-in）：统计后台（mapi.stats.example/report/...）与阿里云日志服务（sls.stats.example/logstores/...），
// 运行于本机的 MockWebServer 上，供测试与示例使用。
package cn.nt.lib.analytics.stub;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * 统计后台与日志服务替身：收到的请求用 server.takeRequest() 读取
 */
public class StatsServer extends Dispatcher {

    public final MockWebServer server = new MockWebServer();
    /**
     * 已签发的临时凭证：AccessKeyId -> {AccessKeySecret, SecurityToken}
     */
    public final Map<String, String[]> credentials = new ConcurrentHashMap<>();

    public StatsServer() throws IOException {
        server.setDispatcher(this);
        server.start();
    }

    /**
     * 把每个请求改用 http 发往本替身（路径不变）的客户端，放入 HttpClient.client
     */
    public OkHttpClient client() {
        final HttpUrl base = server.url("/");
        return new OkHttpClient.Builder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                .url(chain.request().url().newBuilder().scheme("http").host(base.host()).port(base.port()).build())
                .build())).build();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath();
        if ("/report/index/".equals(path) || "/report/backList/".equals(path)) {
            return success();
        }
        if ("/report/sts/".equals(path)) {
            String id = UUID.randomUUID().toString();
            String secret = UUID.randomUUID().toString();
            String token = UUID.randomUUID().toString();
            credentials.put(id, new String[]{secret, token});
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String expiration = format.format(new Date(System.currentTimeMillis() + 3600 * 1000));
            return new MockResponse().setBody("{\"code\":200,\"msg\":\"success\",\"data\":{\"StatusCode\":200,"
                    + "\"AccessKeyId\":\"" + id + "\",\"AccessKeySecret\":\"" + secret + "\","
                    + "\"Expiration\":\"" + expiration + "\",\"SecurityToken\":\"" + token + "\"}}");
        }
        if (path.startsWith("/logstores/") && path.endsWith("/shards/lb")) {
            return signed(request, path) ? success() : new MockResponse().setResponseCode(401);
        }
        return new MockResponse().setResponseCode(404);
    }

    /**
     * 校验 Content-MD5、安全令牌与 HMAC-SHA1 签名
     */
    private boolean signed(RecordedRequest request, String path) {
        try {
            String body = request.getBody().clone().readUtf8();
            byte[] digest = MessageDigest.getInstance("MD5").digest(body.getBytes("UTF-8"));
            String md5 = String.format("%032x", new BigInteger(1, digest));
            String authorization = request.getHeader("Authorization");
            if (!md5.equals(request.getHeader("Content-MD5")) || authorization == null || !authorization.startsWith("LOG ")) {
                return false;
            }
            String[] parts = authorization.substring(4).split(":", 2);
            // Issued credentials are never removed here, so a key keeps passing this check after
            // its reported Expiration, unlike real temporary credentials, which are rejected once
            // expired.
            String[] credential = credentials.get(parts[0]);
            if (parts.length != 2 || credential == null || !credential[1].equals(request.getHeader("x-acs-security-token"))) {
                return false;
            }
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(credential[0].getBytes("UTF-8"), "HmacSHA1"));
            String content = "POST\n" + md5 + "\napplication/json\n" + request.getHeader("Date")
                    + "\nx-acs-security-token:" + credential[1] + "\n" + path;
            return Base64.getEncoder().encodeToString(mac.doFinal(content.getBytes("UTF-8"))).equals(parts[1]);
        } catch (Exception e) {
            return false;
        }
    }

    private static MockResponse success() {
        return new MockResponse().setBody("{\"code\":200,\"msg\":\"success\"}");
    }
}
