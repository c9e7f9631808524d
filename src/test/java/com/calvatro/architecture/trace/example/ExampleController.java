package com.calvatro.architecture.trace.example;

import com.calvatro.architecture.caddy.trace.session.OdySession;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * The example's one controller: answers with the gray group held for the request.
 */
@Controller
public class ExampleController {

    @RequestMapping({"/hello", "/cloud/hello"})
    @ResponseBody
    public String hello() {
        return "hello, gray group " + OdySession.getGrayGroup();
    }
}
