<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/cf.tld" prefix="cf" %>
<html>
<head><title>Ajax tags</title></head>
<body>
<cf:ajaximport scriptsrc="${pageContext.request.contextPath}/cf_scripts/scripts"/>
<input id="name" value="Ann">
<cf:div id="greeting" bind="url:hello.cfc?method=greet&name={name}"/>
<cf:pod name="news" title="News" width="300" height="80" headerstyle="background-color: #336699">
    Pod body.
</cf:pod>
<cf:progressbar name="upload" duration="5000" style="bgcolor:eeeeee; progresscolor:3366cc"/>
</body>
</html>
