<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="context" uri="http://context.jaldeza.com/taglib" %>
<html>
<body>
<p>Device: <context:eval expression="device.model"/>, browser: <context:eval expression="browser.model"/> on <context:eval expression="os.model"/></p>
<context:if expression="device.mobile"><p>Mobile layout</p></context:if>
<context:if expression="!device.mobile"><p>Desktop layout</p></context:if>
</body>
</html>
