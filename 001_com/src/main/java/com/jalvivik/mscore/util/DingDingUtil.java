/*
 * Sends server error alerts as markdown messages to a DingTalk robot webhook. Both
 * sendExceptionMessage overloads build a title and quoted fields, then hand the request to
 * doSendDingMessage. One overload takes a plain message, the other a request record with URL,
 * account, arguments and trace id. The webhook is read from the monitor properties bean on every
 * send, so the Spring context must be running first.
 */
package com.jalvivik.mscore.util;

import com.jalvivik.mscore.config.prop.JalvivikMonitorProperties;
import com.jalvivik.mscore.context.SpringContextUtil;
import com.jalvivik.mscore.monitor.dto.RequestInfoDTO;
import com.dingtalk.api.DefaultDingTalkClient;
import com.dingtalk.api.DingTalkClient;
import com.dingtalk.api.request.OapiRobotSendRequest;
import com.dingtalk.api.response.OapiRobotSendResponse;
import com.taobao.api.ApiException;

import java.util.Objects;

public class DingDingUtil {

    public static final String WEB_HOOK_URL = "https://oapi.dingtalk.com/robot/send?access_token=<ACCESS_TOKEN>";
    public static final String TEXT = "text";
    public static final String MARKDOWN = "markdown";
    /**
     * Prefix placed at the start of every message title.
     */
    public static final String KEY_WORDS = "【通知】: ";
    public static final String SERVER_ERROR = "服务器错误";

    /**
     * Used when there is no request record: the heading shows no method and the title carries no
     * URL.
     */
    public static void sendExceptionMessage(String message, String serverName, String env) {
        DingTalkClient client = new DefaultDingTalkClient(getWebHookUrl());
        OapiRobotSendRequest request = new OapiRobotSendRequest();
        request.setMsgtype(MARKDOWN);

        OapiRobotSendRequest.Markdown markdown = new OapiRobotSendRequest.Markdown();
        markdown.setTitle(KEY_WORDS + SERVER_ERROR + " >>> ");
        // The blank line after each quoted line keeps every field as its own paragraph in the
        // markdown, instead of merging them.
        markdown.setText("#### 方法：无" + "..." + "\n" +
                "> 服务：" + serverName + "\n\n" +
                "> 环境：" + env + "\n\n" +
                "> 异常：" + message + "\n\n"
        );
        request.setMarkdown(markdown);

        doSendDingMessage(client, request);
    }

    /**
     * The webhook set in jalvivik.prop.monitor.ding-web-hook-url, WEB_HOOK_URL by default.
     */
    private static String getWebHookUrl() {
        return SpringContextUtil.getBean(JalvivikMonitorProperties.class).getDingWebHookUrl();
    }

    /**
     * Counts as success only when errmsg equals "ok". The outcome is only printed, and an
     * ApiException's stack trace is printed and swallowed, so callers never learn whether the
     * alert was delivered.
     */
    private static void doSendDingMessage(DingTalkClient client, OapiRobotSendRequest request) {
        try {

            OapiRobotSendResponse response = client.execute(request);
            boolean success = Objects.equals(response.getErrmsg(), "ok");
            if (success) {
                System.out.println("<<<<<<<<<<钉钉消息通知发送成功>>>>>>>>>>");
            } else {
                System.out.println("<<<<<<<<<<钉钉消息通知发送失败>>>>>>>>>>");
            }
        } catch (ApiException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fields of error are read directly and inserted as-is, so error must not be null.
     */
    public static void sendExceptionMessage(RequestInfoDTO error, String serverName, String env) {
        DingTalkClient client = new DefaultDingTalkClient(getWebHookUrl());
        OapiRobotSendRequest request = new OapiRobotSendRequest();
        request.setMsgtype(MARKDOWN);

        OapiRobotSendRequest.Markdown markdown = new OapiRobotSendRequest.Markdown();
        markdown.setTitle(KEY_WORDS + SERVER_ERROR + " >>> " + error.getUrl());
        markdown.setText("#### 方法：" + error.getUrl() + "\n" +
                "> 服务：" + serverName + "\n\n" +
                "> 环境：" + env + "\n\n" +
                "> 账号：" + error.getAccountId() + "\n\n" +
                "> 参数：" + error.getArgs() + "\n\n" +
                "> TRACE-ID：" + error.getTraceId() + "\n\n" +
                "> 异常：" + error.getExceptionMsg() + "\n\n"
        );
        request.setMarkdown(markdown);

        doSendDingMessage(client, request);
    }


}
