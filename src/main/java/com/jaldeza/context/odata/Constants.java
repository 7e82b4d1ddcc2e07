package com.jaldeza.context.odata;

/**
 * Constant definitions.
 */
public final class Constants
{
	/**
	 * Private constructor so this constant holder is never instantiated.
	 */
	private Constants()
	{
	}

	/**
	 * OData constants.
	 */
	public static final class OData
	{
		/**
		 * Not instantiable; only holds constants.
		 */
		private OData()
		{
		}

		/**
		 * Namespace of the 'OData Contextual Delivery' Model definition.
		 */
		public static final String ODATA_CONTEXT_NAMESPACE = "ODataContextualDelivery";
	}
}
