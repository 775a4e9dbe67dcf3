package com.belsaria.disabler;

public interface MyConstants {
    /*
    License Key
     */
		String license_key = "YOUR_ELM_LICENSE_KEY";

    /* Enterprise Device Result Codes
     */
    int RESULT_KLM_ACTIVATED = 3;
    /**
     * Result codes for license activation, with separate values for KLM and ELM.
     */
    int RESULT_ELM_ACTIVATED = 4;
}
