package com.obmeza.android.models;

import android.support.annotation.Nullable;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The Brazilian states (and the Distrito Federal) with their two-letter abbreviations, as the
 * wallet API expects the state of an address.
 */
public final class Estados {

    private static final Map<String, String> SIGLAS = new HashMap<>();

    static {
        add("Acre", "AC");
        add("Alagoas", "AL");
        add("Amapá", "AP");
        add("Amazonas", "AM");
        add("Bahia", "BA");
        add("Ceará", "CE");
        add("Distrito Federal", "DF");
        add("Espírito Santo", "ES");
        add("Goiás", "GO");
        add("Maranhão", "MA");
        add("Mato Grosso", "MT");
        add("Mato Grosso do Sul", "MS");
        add("Minas Gerais", "MG");
        add("Pará", "PA");
        add("Paraíba", "PB");
        add("Paraná", "PR");
        add("Pernambuco", "PE");
        add("Piauí", "PI");
        add("Rio de Janeiro", "RJ");
        add("Rio Grande do Norte", "RN");
        add("Rio Grande do Sul", "RS");
        add("Rondônia", "RO");
        add("Roraima", "RR");
        add("Santa Catarina", "SC");
        add("São Paulo", "SP");
        add("Sergipe", "SE");
        add("Tocantins", "TO");
    }

    private Estados() {
    }

    private static void add(String nome, String sigla) {
        SIGLAS.put(normalize(nome), sigla);
        SIGLAS.put(normalize(sigla), sigla);
    }

    /**
     * Abbreviation of a state given by its name, in any case and with or without accents
     * ("São Paulo", "sao paulo" and "SP" all give "SP"). Null when the name is no Brazilian state.
     */
    @Nullable
    public static String getSigla(@Nullable String estado) {
        if (estado == null) {
            return null;
        }
        return SIGLAS.get(normalize(estado));
    }

    private static String normalize(String text) {
        String withoutAccents = Normalizer.normalize(text.trim(), Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        return withoutAccents.replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }
}
