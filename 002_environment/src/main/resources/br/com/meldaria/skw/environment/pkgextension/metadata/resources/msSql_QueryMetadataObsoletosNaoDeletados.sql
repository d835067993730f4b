SELECT CONCAT('Tabela ', T.NOMETAB, ' obsoleta ainda possui campos em uso') AS AVISO FROM TDDTAB T WHERE T.CONTROLE = 'Z'
UNION ALL
SELECT CONCAT('Campo ', C.NOMETAB, '.', C.NOMECAMPO, ' obsoleto ainda possui opcoes, propriedades ou ligacoes em uso') FROM TDDCAM C WHERE C.CONTROLE = 'Z'
UNION ALL
SELECT CONCAT('Instancia ', I.NOMEINSTANCIA, ' obsoleta ainda possui ligacoes em uso') FROM TDDINS I WHERE I.CONTROLE = 'Z'
UNION ALL
SELECT CONCAT('Controle ', O.NOME, ' obsoleto ainda possui controles vinculados em uso') FROM TRDCON O WHERE O.CONTROLE = 'Z'
