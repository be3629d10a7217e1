/*
 * Turns exceptions thrown from @RestController handlers into failed ResponseJson bodies, sent with
 * HTTP 200 and a header that marks the response as a business exception. Spring picks the most
 * specific matching handler. BizException keeps its own code and message. FeignException takes its
 * message and, for JalvivikFeignException, its status as the code. Every other exception falls to
 * unknown, which singles out validation failures and wrapped client exceptions before logging the
 * rest as unexpected errors.
 */
package com.jalvivik.mscore.handler;

import com.jalvivik.mscore.constant.HeaderConstant;
import com.jalvivik.mscore.exception.BizCode;
import com.jalvivik.mscore.exception.BizException;
import com.jalvivik.mscore.json.ResponseJson;
import com.netflix.client.ClientException;

import feign.JalvivikFeignException;
import feign.FeignException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice(annotations = RestController.class)
public class GlobalRestControllerExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(GlobalRestControllerExceptionHandler.class);
    private Logger logger = LoggerFactory.getLogger(GlobalRestControllerExceptionHandler.class);

    @ExceptionHandler(BizException.class)
    @ResponseBody
    public ResponseJson biz(HttpServletRequest request, HttpServletResponse response, Exception ex) {
        response.setStatus(HttpStatus.OK.value());
        response.addHeader(HeaderConstant.JALVIVIK_BIZ_EXCEPTION, HeaderConstant.JALVIVIK_BIZ_EXCEPTION_YES);
        // The cast holds because this handler is registered only for BizException.
        BizException bizException = (BizException) ex;
        ResponseJson json = new ResponseJson();
        json.setBizCode(bizException.getCode());
        json.setMsg(bizException.getMsg());
        json.setSuccess(false);
        // Logged at info level and without a stack trace, unlike the generic branch of unknown.
        log.info("发生业务异常[BizException]:{}", json);
        return json;
    }


    @ExceptionHandler(Exception.class)
    @ResponseBody
    public ResponseJson unknown(HttpServletRequest request, HttpServletResponse response, Exception ex) {
        response.setStatus(HttpStatus.OK.value());
        response.addHeader(HeaderConstant.JALVIVIK_BIZ_EXCEPTION, HeaderConstant.JALVIVIK_BIZ_EXCEPTION_YES);

        // Only the direct cause is inspected, so a ClientException nested deeper falls through to
        // the generic branch.
        Throwable cause = ex.getCause();
        ResponseJson json = new ResponseJson();
        json.setSuccess(false);

        if (ex instanceof MethodArgumentNotValidException) {
            MethodArgumentNotValidException manve = (MethodArgumentNotValidException) ex;
            // getFieldError gives the first field error, if there is one; when only global errors
            // exist it is null and the default description is used instead.
            FieldError fieldError = manve.getBindingResult().getFieldError();
            json.setBizCode(BizCode.ERROR_ILLEGAL_ARGUMENTS.value());
            if (fieldError != null) {
                json.setMsg(fieldError.getDefaultMessage());
            } else {
                json.setMsg(BizCode.ERROR_ILLEGAL_ARGUMENTS.description());
            }
        } else if (cause instanceof ClientException) {
            json.setBizCode(BizCode.NO_MS_SERVICE.value());
            String errorMessage = ((ClientException) cause).getErrorMessage();
            // The service name is the text after the first colon, trimmed: "no server for client:
            // order-svc" yields "order-svc". With no colon, indexOf gives -1 and the whole message
            // is kept.
            String serviceName = errorMessage.substring(errorMessage.indexOf(":") + 1);
            serviceName = serviceName.trim();
            json.setMsg(String.format("%s[%s],请稍后再试！", BizCode.NO_MS_SERVICE.description(), serviceName));
        } else {
            // Only this branch logs, and it logs the full stack trace.
            logger.error("系统发生未知错误[GlobalRestControllerExceptionHandler]:", ex);
            json.setBizCode(BizCode.NORMAL_ERROR.value());
            json.setMsg(BizCode.NORMAL_ERROR.description());
        }

        return json;
    }

    @ExceptionHandler(FeignException.class)
    @ResponseBody
    public ResponseJson feignException(HttpServletRequest request, HttpServletResponse response, Exception ex) {
        logger.debug("feignException:{}", ex.getMessage());
        response.setStatus(HttpStatus.OK.value());
        response.addHeader(HeaderConstant.JALVIVIK_BIZ_EXCEPTION, HeaderConstant.JALVIVIK_BIZ_EXCEPTION_YES);
        // The cast holds because Spring routes FeignException here as the more specific match than
        // the Exception handler.
        FeignException feignException = (FeignException) ex;

        ResponseJson json = new ResponseJson();
        json.setBizCode(BizCode.NORMAL_ERROR.value());
        json.setMsg(feignException.getMessage());
        // A JalvivikFeignException's status replaces the default NORMAL_ERROR code.
        if (ex instanceof JalvivikFeignException) {
            json.setBizCode(feignException.status());
        }
        json.setSuccess(false);
        logger.debug("change exception to json:{}", json);
        return json;
    }
}
