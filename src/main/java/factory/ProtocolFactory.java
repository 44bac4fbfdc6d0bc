/*
 * Builds a Response for a Command from the given protocol parameters.
 */
package factory;

import params.ProtocolParams;

import protocol.Command;
import protocol.Response;

public interface ProtocolFactory
{
	Response create(Command inCommand, ProtocolParams inParams);
}
