<cfcomponent>
    <cffunction name="greet" access="remote" returntype="string">
        <cfargument name="name" type="string" required="true">
        <cfreturn "Hello, #arguments.name#!">
    </cffunction>
    <cffunction name="secret" access="private" returntype="string">
        <cfreturn "hidden">
    </cffunction>
</cfcomponent>
