/*
 * Abstract subclass of SocketTransport that adds no members of its own.
 */
package serpro.receitanet;

abstract class ReceitaBase extends SocketTransport {

}
