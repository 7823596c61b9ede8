<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/cf.tld" prefix="cf" %>
<html>
<head><title>Tags</title></head>
<body>
<cf:ajaximport scriptsrc="${pageContext.request.contextPath}/cf_scripts/scripts"/>
<input id="name" value="Ann">
<cf:div id="greeting" bind="url:hello.cfc?method=greet&name={name}"/>
<cf:pod name="news" title="News" width="300" height="80" headerstyle="background-color: #336699">
    Pod body.
</cf:pod>
<cf:progressbar name="upload" duration="5000" style="bgcolor:eeeeee; progresscolor:3366cc"/>
<cf:form name="order" action="example.jsp">
    <cf:input name="email" required="true" validate="email" message="Give a valid e-mail address."/>
    <cf:input name="qty" validate="integer,range" range="1,10" validateAt="onSubmit,onBlur" message="1 to 10."/>
    <cf:input name="phone" mask="999-9999"/>
    <cf:input name="send" type="submit" value="Send" validate="submitonce"/>
</cf:form>
</body>
</html>
