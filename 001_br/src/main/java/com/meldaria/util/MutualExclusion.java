package com.meldaria.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementação de uma exclusão mútua entre grupos de threads de um mesmo processo. 
 * 
 * Funcionamento: todas as threads que registraram uma chave idêntica possuem acesso concorrente ao código crítico.
 * Ao registrar uma chave, a thread será bloqueada enquanto a chave de espera informada estiver registrada.
 */
public class MutualExclusion {

    public static class Handle {
        private String          key;
        private boolean         closed;
    }

    private static Object syncObj = new Object();
    /**
     * Maps each registered key to the number of handles open for it; a key is present only while
     * that count is above zero.
     */
    private static Map<String, Integer> queue = new HashMap<String, Integer>();

    /**
     * Registra a chave do grupo de threads iniciado. Verifica se o grupo de 
     * threads pode acessar o código crítico, caso contrário, uma 
     * <code>InterruptedException</code> é lançada se a espera for 
     * interrompida por alguma outra thread.
     * 
     * @param registerKey A chave para o grupo de threads.
     * @param waitForKey A chave cujo registro deve ser aguardado.
     * @return Um obejto de controle que deve ser usado para cancelar o registro do grupo de threads.
     * @throws Exception
     */
    public static Handle registryAndWait(String registerKey, String waitForKey) throws Exception {
        Handle hnd = new Handle();
        hnd.key = registerKey;

        synchronized (syncObj) {
            while (queue.containsKey(waitForKey)) {
                // The one-second timeout makes the condition recheck even without a notify.
                syncObj.wait(1000);
            }
            Integer value = queue.get(registerKey);
            int i = 0;
            if (value!=null) {
                i = value.intValue();
            }
            // Several threads with the same key may hold it at once; each raises the count.
            queue.put(registerKey, ++i);
            syncObj.notifyAll();
        }
        return hnd;
    }

    /**
     * Libera uma thread registrada. Libera as threads em espera.
     * 
     * @param hnd O objeto de controle do registro da thread.
     */
    public static void close(Handle hnd) {
        if (hnd==null) return;
        if (hnd.closed) {
            // A handle may be closed only once.
            throw new IllegalStateException("MutualExclusion handle already closed.");
        }

        synchronized (syncObj) {
            Integer value = queue.get(hnd.key);
            int i = 0;
            if (value!=null) {
                i = value.intValue();
            }
            if (--i<=0) {
                // Removing the key at zero is what releases threads waiting on it in
                // registryAndWait.
                queue.remove(hnd.key);
            }else {
                queue.put(hnd.key, i);
            }
            syncObj.notifyAll();
        }
        hnd.closed = true;
    }

}
