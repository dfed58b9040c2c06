/**
 * Walks a chain through NodeTable: links[index][2] gives the next index, a negative value ends the
 * chain, and rows holds each node's data.
 */
public final class NodeCursor {

	public short index = 0;

	public final boolean advance() {
		if (NodeTable.links[index][2] >= 0)
		{
			index = NodeTable.links[index][2];
			return true;
		}

		return false;
	}

	public final boolean isAtEnd() {
		if (NodeTable.links[index][2] < 0) {
			return true;
		}
		return false;
	}

	public final short[] getRow() {
		return NodeTable.rows[index];
	}
}
