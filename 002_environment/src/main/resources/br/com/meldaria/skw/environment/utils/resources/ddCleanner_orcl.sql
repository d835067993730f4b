/*
Conexao: MELDARIA
Num.Script: DDCLEAN01
Nome: Remove campos de tabelas inexistentes
Ocorrencia: 0
TipoObjeto: TABLE
NomeObjeto: TDDCAM
NomeTabela: TDDCAM
Executar: SEMPRE
*/
DELETE FROM TDDCAM WHERE NOT EXISTS (SELECT 1 FROM TDDTAB T WHERE T.NOMETAB = TDDCAM.NOMETAB)
/

/*
Conexao: MELDARIA
Num.Script: DDCLEAN02
Nome: Remove opcoes de campos inexistentes
Ocorrencia: 0
TipoObjeto: TABLE
NomeObjeto: TDDOPC
NomeTabela: TDDOPC
Executar: SEMPRE
*/
DELETE FROM TDDOPC WHERE NOT EXISTS (SELECT 1 FROM TDDCAM C WHERE C.NUCAMPO = TDDOPC.NUCAMPO)
/

/*
Conexao: MELDARIA
Num.Script: DDCLEAN03
Nome: Remove propriedades de campos inexistentes
Ocorrencia: 0
TipoObjeto: TABLE
NomeObjeto: TDDPCO
NomeTabela: TDDPCO
Executar: SEMPRE
*/
DELETE FROM TDDPCO WHERE NOT EXISTS (SELECT 1 FROM TDDCAM C WHERE C.NUCAMPO = TDDPCO.NUCAMPO)
/

/*
Conexao: MELDARIA
Num.Script: DDCLEAN04
Nome: Remove campos de ligacoes de campos inexistentes
Ocorrencia: 0
TipoObjeto: TABLE
NomeObjeto: TDDLGC
NomeTabela: TDDLGC
Executar: SEMPRE
*/
DELETE FROM TDDLGC WHERE NOT EXISTS (SELECT 1 FROM TDDCAM C WHERE C.NUCAMPO = TDDLGC.NUCAMPOORIG) OR NOT EXISTS (SELECT 1 FROM TDDCAM C WHERE C.NUCAMPO = TDDLGC.NUCAMPODEST)
/

/*
Conexao: MELDARIA
Num.Script: DDCLEAN05
Nome: Remove ligacoes de instancias inexistentes
Ocorrencia: 0
TipoObjeto: TABLE
NomeObjeto: TDDLIG
NomeTabela: TDDLIG
Executar: SEMPRE
*/
DELETE FROM TDDLIG WHERE NOT EXISTS (SELECT 1 FROM TDDINS I WHERE I.NUINSTANCIA = TDDLIG.NUINSTORIG) OR NOT EXISTS (SELECT 1 FROM TDDINS I WHERE I.NUINSTANCIA = TDDLIG.NUINSTDEST)
/

/*
Conexao: MELDARIA
Num.Script: DDCLEAN06
Nome: Remove propriedades de controles inexistentes
Ocorrencia: 0
TipoObjeto: TABLE
NomeObjeto: TRDPCO
NomeTabela: TRDPCO
Executar: SEMPRE
*/
DELETE FROM TRDPCO WHERE NOT EXISTS (SELECT 1 FROM TRDCON C WHERE C.NUCONTROLE = TRDPCO.NUCONTROLE)
/

/*
Conexao: MELDARIA
Num.Script: DDCLEAN07
Nome: Remove eventos de controles inexistentes
Ocorrencia: 0
TipoObjeto: TABLE
NomeObjeto: TRDEVE
NomeTabela: TRDEVE
Executar: SEMPRE
*/
DELETE FROM TRDEVE WHERE NOT EXISTS (SELECT 1 FROM TRDCON C WHERE C.NUCONTROLE = TRDEVE.NUCONTROLE)
/

/*
Conexao: MELDARIA
Num.Script: DDCLEAN08
Nome: Remove filhos de controles inexistentes
Ocorrencia: 0
TipoObjeto: TABLE
NomeObjeto: TRDFCO
NomeTabela: TRDFCO
Executar: SEMPRE
*/
DELETE FROM TRDFCO WHERE NOT EXISTS (SELECT 1 FROM TRDCON C WHERE C.NUCONTROLE = TRDFCO.NUCONTROLE) OR NOT EXISTS (SELECT 1 FROM TRDCON C WHERE C.NUCONTROLE = TRDFCO.NUCONTROLEFILHO)
/
