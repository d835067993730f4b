<?xml version="1.0" encoding="UTF-8"?>
<!-- jboss-service.xml gerado pelo gerenciador de ambiente. O arranjo de portas escolhido entra no lugar do marcador abaixo. -->
<server>
	<classpath codebase="${jboss.server.lib.url:lib}" archives="*"/>
	<!--ARRANJO_DE_PORTA_PADRAO-->
</server>
