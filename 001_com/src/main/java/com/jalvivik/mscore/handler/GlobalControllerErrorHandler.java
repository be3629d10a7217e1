/*
 * Serves the servlet error path for failures that reach it, and turns Spring Boot's error
 * attributes into a failed ResponseJson with the generic NORMAL_ERROR code. Two handlers share the
 * path. Spring picks the text/html one when the client accepts HTML, and it returns the JSON as a
 * string. The other returns the object for the message converters. Both send HTTP 200 and build
 * the body through getResponseJson, which also logs the status and message.
 */
package com.jalvivik.mscore.handler;

import com.alibaba.fastjson.JSONObject;
import com.jalvivik.mscore.exception.BizCode;
import com.jalvivik.mscore.json.ResponseJson;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.servlet.error.ErrorAttributes;
import org.springframework.boot.web.servlet.error.ErrorController;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.ServletWebRequest;

@Controller
public class GlobalControllerErrorHandler implements ErrorController {
    private Logger logger = LoggerFactory.getLogger(GlobalControllerErrorHandler.class);
    private final static String ERROR_PATH = "/error";
    /**
     * Spring supplies this through the constructor, and each error request reads it.
     */
    private ErrorAttributes errorAttributes;

    @Autowired
    public GlobalControllerErrorHandler(ErrorAttributes errorAttributes) {
        this.errorAttributes = errorAttributes;
    }

    @Override
    public String getErrorPath() {
        return ERROR_PATH;
    }

    @RequestMapping(value = ERROR_PATH,produces = "text/html")
    @ResponseBody
    public String errorPageHandler(HttpServletRequest request, HttpServletResponse response) {
        // Clients always see 200, so the real error status reaches them only inside the body data,
        // next to the false success flag.
        response.setStatus(HttpStatus.OK.value());
        return JSONObject.toJSONString(getResponseJson(request));
    }


    @RequestMapping(ERROR_PATH)
    @ResponseBody
    public ResponseJson errorHandler(HttpServletRequest request, HttpServletResponse response) {
        response.setStatus(HttpStatus.OK.value());
        return getResponseJson(request);
    }

    private ResponseJson getResponseJson(HttpServletRequest request) {

        ServletWebRequest requestAttributes = new ServletWebRequest(request);
        // Passing false asks for the attributes without a stack trace; only the status and message
        // keys are read below.
        Map<String, Object> attr = errorAttributes.getErrorAttributes(requestAttributes, false);
        ResponseJson json = new ResponseJson();
        json.setSuccess(false);
        json.setBizCode(BizCode.NORMAL_ERROR.value());
        json.setMsg(BizCode.NORMAL_ERROR.description());
        Object status = attr.get("status");
        // For example, status 404 and message "Not Found" give "[404]Not Found"; a missing key is
        // printed as null.
        String message = "[" + status + "]" + attr.get("message");
        json.setData(message);
        logger.error("系统发生未知错误[Controller]:{}", message);
        return json;
    }

}
